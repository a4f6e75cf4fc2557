/*
 * Copies cached translation strings from the "solrinia_prefs" SharedPreferences store into the
 * Room string table, then supports checking, validating and removing the old entries.
 * migrateCachedStrings writes the completion flag that isMigrationCompleted reads. cleanupOldData
 * deletes the source keys, so calling it before a successful migration loses those strings. Every
 * method except getAvailableLanguagesFromCache switches to Dispatchers.IO. Those same methods
 * catch exceptions and return them as result values instead of throwing.
 */
package com.solrinia.sdk.database

import android.content.Context
import com.solrinia.sdk.utils.SolriniaLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MigrationHelper(
    private val context: Context,
    private val database: SolriniaDatabase
) {
    companion object {
        private const val PREFS_NAME = "solrinia_prefs"
        private const val MIGRATION_COMPLETED_KEY = "migration_v2_completed"
        private const val LAST_UPDATE_KEY = "last_update_timestamp"
        private const val CACHED_STRINGS_PREFIX = "cached_string_"
        private const val LANGUAGE_PREFIX = "lang_"
    }
    
    private val stringDao = database.stringDao()
    
    /**
     * Check if migration from SharedPreferences is completed
     */
    suspend fun isMigrationCompleted(): Boolean = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.getBoolean(MIGRATION_COMPLETED_KEY, false)
    }
    
    /**
     * Migrate cached strings from SharedPreferences to Room database
     */
    suspend fun migrateCachedStrings(): MigrationResult = withContext(Dispatchers.IO) {
        try {
            SolriniaLogger.i("Starting migration from SharedPreferences to Room database")
            
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val allPrefs = prefs.all
            
            val migratedStrings = mutableListOf<CachedString>()
            
            // Extract cached strings from SharedPreferences
            allPrefs.forEach { (key, value) ->
                if (key.startsWith(CACHED_STRINGS_PREFIX)) {
                    val cacheKey = key.removePrefix(CACHED_STRINGS_PREFIX)
                    // Entries whose value is not a String are skipped without any log.
                    val cacheValue = value as? String
                    
                    if (cacheValue != null) {
                        // Parse cache key into its two colon-separated parts
                        val keyParts = cacheKey.split(":", limit = 2)
                        if (keyParts.size == 2) {
                            val (languageCode, stringKey) = keyParts
                            // The stored time is the moment of migration, since the preferences
                            // hold no per-string time.
                            migratedStrings.add(
                                CachedString.create(
                                    languageCode,
                                    stringKey,
                                    cacheValue,
                                    System.currentTimeMillis()
                                )
                            )
                        }
                    }
                }
            }
            
            // Insert migrated strings into Room database
            if (migratedStrings.isNotEmpty()) {
                // All rows go in one batch call, and the call is skipped when nothing matched.
                stringDao.insertStrings(migratedStrings)
                SolriniaLogger.i("Migrated ${migratedStrings.size} cached strings to Room database")
            }
            
            // Get last update timestamp
            val lastUpdateTimestamp = prefs.getLong(LAST_UPDATE_KEY, 0L)
            
            // Mark migration as completed
            prefs.edit().putBoolean(MIGRATION_COMPLETED_KEY, true).apply()
            
            SolriniaLogger.i("Migration completed successfully")
            
            // The flag is saved with apply() even when zero strings moved. A missing timestamp
            // defaults to 0, and any value of 0 or less becomes null.
            MigrationResult.Success(
                migratedCount = migratedStrings.size,
                lastUpdateTimestamp = if (lastUpdateTimestamp > 0) lastUpdateTimestamp else null
            )
            
        } catch (e: Exception) {
            // Both the insert and the flag write come after the parsing, so a failure in parsing
            // or in the insert leaves the flag unset and a later call can retry.
            SolriniaLogger.e("Migration failed: ${e.message}")
            MigrationResult.Failure(e)
        }
    }
    
    /**
     * Clean up old SharedPreferences data
     */
    suspend fun cleanupOldData(): Boolean = withContext(Dispatchers.IO) {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val editor = prefs.edit()
            
            // Only the cached_string_ and lang_ prefixes are removed, so the completion flag and
            // last update timestamp survive cleanup.
            val allKeys = prefs.all.keys
            allKeys.forEach { key ->
                if (key.startsWith(CACHED_STRINGS_PREFIX) || key.startsWith(LANGUAGE_PREFIX)) {
                    editor.remove(key)
                }
            }
            
            // All removals are applied together in one asynchronous apply(), so true is returned
            // before the disk write finishes.
            editor.apply()
            SolriniaLogger.i("Cleaned up old SharedPreferences data")
            true
        } catch (e: Exception) {
            SolriniaLogger.e("Failed to cleanup old data: ${e.message}")
            false
        }
    }
    
    /**
     * Get available languages from existing cache
     */
    suspend fun getAvailableLanguagesFromCache(): List<String> {
        // Unlike the other methods, this one neither switches dispatcher nor catches exceptions,
        // so DAO errors reach the caller.
        return stringDao.getAvailableLanguages()
    }
    
    /**
     * Validate migrated data
     */
    suspend fun validateMigration(): ValidationResult = withContext(Dispatchers.IO) {
        try {
            val cacheStats = stringDao.getCacheStats()
            val availableLanguages = stringDao.getAvailableLanguages()
            
            // A null stats row is reported as zero strings and zero languages rather than as a
            // failure.
            ValidationResult.Success(
                totalStrings = cacheStats?.totalStrings ?: 0,
                languageCount = cacheStats?.languageCount ?: 0,
                languages = availableLanguages
            )
        } catch (e: Exception) {
            ValidationResult.Failure(e)
        }
    }
}
