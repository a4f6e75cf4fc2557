package com.solrinia.sdk.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Room database for localization caching.
 */
@Database(
    entities = [
        CachedString::class,
        CachedFAQ::class
    ],
    version = 3,
    exportSchema = true
)
abstract class SolriniaDatabase : RoomDatabase() {
    
    abstract fun stringDao(): StringDao
    abstract fun faqDao(): FAQDao

    companion object {
        private const val DATABASE_NAME = "solrinia_cache.db"
        
        @Volatile
        private var INSTANCE: SolriniaDatabase? = null

        /**
         * Get the singleton database instance.
         */
        fun getInstance(context: Context): SolriniaDatabase {
            // Once the instance is built, the @Volatile read skips the lock. The second check
            // inside the lock stops two threads from each building a separate instance.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: buildDatabase(context).also { INSTANCE = it }
            }
        }

        /**
         * Build the database.
         */
        private fun buildDatabase(context: Context): SolriniaDatabase {
            // Passing applicationContext keeps the singleton from holding an Activity. With
            // destructive fallback, a version change that has no Migration drops every table,
            // which empties both the string and FAQ caches.
            return Room.databaseBuilder(
                context.applicationContext,
                SolriniaDatabase::class.java,
                DATABASE_NAME
            )
                .addCallback(DatabaseCallback())
                // Recreate the database when no migration is available
                .fallbackToDestructiveMigration()
                .build()
        }

        /**
         * Database lifecycle callback.
         */
        class DatabaseCallback : RoomDatabase.Callback() {
            override fun onCreate(db: SupportSQLiteDatabase) {
                super.onCreate(db)
            }

            override fun onOpen(db: SupportSQLiteDatabase) {
                super.onOpen(db)
            }
        }

        /**
         * Clear the cached instance.
         */
        internal fun clearInstance() {
            // The old instance is closed, and the next getInstance call builds a fresh one.
            INSTANCE?.close()
            INSTANCE = null
        }
    }
}
