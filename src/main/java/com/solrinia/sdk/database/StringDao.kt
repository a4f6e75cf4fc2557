package com.solrinia.sdk.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.MapInfo
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * Data Access Object for string localization caching.
 * Provides queries for delta sync and client access patterns.
 */
@Dao
interface StringDao {

    // ====== READ OPERATIONS ======

    /**
     * Get cached string for a specific language and key.
     */
    @Query("SELECT * FROM string_cache WHERE lang = :lang AND key = :key AND deleted = 0 LIMIT 1")
    suspend fun getCachedString(lang: String, key: String): CachedString?

    /**
     * Get string value directly (convenience method).
     */
    suspend fun getString(lang: String, key: String): String? {
        // Composite keys are built as "lang|key", so "en" and "title" give "en|title". This must
        // match how the composite column is filled, or this lookup misses rows that
        // getCachedString would find by lang and key.
        return getString("${lang}|${key}")
    }

    /**
     * Get string value by composite key.
     */
    @Query("SELECT value FROM string_cache WHERE composite = :composite AND deleted = 0 LIMIT 1")
    suspend fun getString(composite: String): String?

    /**
     * Get all strings for a language (for full refresh).
     */
    @Query("SELECT * FROM string_cache WHERE lang = :lang AND deleted = 0 ORDER BY key")
    suspend fun getAllStringsForLanguage(lang: String): List<CachedString>

    /**
     * Get strings as a map keyed by string key.
     */
    @MapInfo(keyColumn = "key", valueColumn = "value")
    @Query("SELECT key, value FROM string_cache WHERE lang = :lang AND deleted = 0 ORDER BY key")
    suspend fun getStringMapForLanguage(lang: String): Map<String, String>

    /**
     * Get a limited number of strings as a map.
     */
    @MapInfo(keyColumn = "key", valueColumn = "value")
    @Query("SELECT key, value FROM string_cache WHERE lang = :lang AND deleted = 0 ORDER BY key LIMIT :limit")
    suspend fun getStringMapForLanguageWithLimit(lang: String, limit: Int): Map<String, String>

    /**
     * Get strings for specific composite keys.
     */
    @Query("SELECT * FROM string_cache WHERE composite IN (:compositeKeys) AND deleted = 0")
    suspend fun getStringsByCompositeKeys(compositeKeys: List<String>): List<CachedString>

    /**
     * Get strings for specific keys in a language.
     */
    suspend fun getStringsForKeys(lang: String, keys: List<String>): List<CachedString> {
        // Uses the same "lang|key" format as getString. An empty keys list yields an empty IN
        // list, which returns no rows.
        val compositeKeys = keys.map { "${lang}|${it}" }
        return getStringsByCompositeKeys(compositeKeys)
    }

    /**
     * Get all available keys for a language.
     */
    @Query("SELECT key FROM string_cache WHERE lang = :lang AND deleted = 0")
    suspend fun getKeysForLanguage(lang: String): List<String>

    /**
     * Reactive query for all strings in a language.
     */
    @Query("SELECT * FROM string_cache WHERE lang = :lang AND deleted = 0 ORDER BY key")
    fun observeStringsForLanguage(lang: String): Flow<List<CachedString>>

    /**
     * Reactive query for a specific string.
     */
    @Query("SELECT value FROM string_cache WHERE lang = :lang AND key = :key AND deleted = 0 LIMIT 1")
    fun observeString(lang: String, key: String): Flow<String?>

    // ====== DELTA SYNC OPERATIONS ======

    /**
     * Get all available languages in cache.
     */
    @Query("SELECT DISTINCT lang FROM string_cache WHERE deleted = 0 ORDER BY lang")
    suspend fun getAvailableLanguages(): List<String>

    /**
     * Get string count for a language.
     */
    @Query("SELECT COUNT(*) FROM string_cache WHERE lang = :lang AND deleted = 0")
    suspend fun getStringCountForLanguage(lang: String): Int

    /**
     * Get strings (including tombstones) updated since a timestamp.
     */
    @Query("SELECT * FROM string_cache WHERE lang = :lang AND lastUpdated > :since ORDER BY lastUpdated")
    suspend fun getStringsUpdatedSince(lang: String, since: Long): List<CachedString>

    // ====== WRITE OPERATIONS ======

    /**
     * Insert or update a single string.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertString(cachedString: CachedString)

    /**
     * Insert or update multiple strings (batch operation).
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStrings(cachedStrings: List<CachedString>)

    /**
     * Upsert operation using raw SQL.
     */
    @Query("""
        INSERT OR REPLACE INTO string_cache (composite, lang, key, value, lastUpdated, deleted)
        VALUES (:composite, :lang, :key, :value, :lastUpdated, 0)
    """)
    /**
     * This always writes deleted = 0, so upserting a tombstoned key brings it back. On a
     * unique-key conflict, REPLACE deletes the old row and inserts a new one rather than updating
     * it in place.
     */
    suspend fun upsertString(
        composite: String,
        lang: String,
        key: String,
        value: String,
        lastUpdated: Long
    )

    /**
     * Batch upsert for delta sync operations.
     */
    @Transaction
    suspend fun upsertStrings(cachedStrings: List<CachedString>) {
        // The deleted flag on each CachedString is ignored here, and every row is written as live.
        // Because this runs inside the transaction, either all rows are written or none are.
        cachedStrings.forEach { string ->
            upsertString(string.composite, string.lang, string.key, string.value, string.lastUpdated)
        }
    }

    /**
     * Update string value.
     */
    @Update
    suspend fun updateString(cachedString: CachedString)

    // ====== DELETE OPERATIONS ======

    /**
     * Mark a specific string as deleted (tombstone).
     */
    @Query("UPDATE string_cache SET deleted = 1, lastUpdated = :timestamp WHERE lang = :lang AND key = :key")
    suspend fun markAsDeleted(lang: String, key: String, timestamp: Long = System.currentTimeMillis())

    /**
     * Mark multiple strings as deleted (batch operation).
     */
    @Query("UPDATE string_cache SET deleted = 1, lastUpdated = :timestamp WHERE composite IN (:compositeKeys)")
    suspend fun markAsDeletedBatch(compositeKeys: List<String>, timestamp: Long)

    /**
     * Delete all strings for a language (hard delete).
     */
    @Query("DELETE FROM string_cache WHERE lang = :lang")
    suspend fun deleteLanguage(lang: String)

    /**
     * Mark all strings for a language as deleted.
     */
    @Query("UPDATE string_cache SET deleted = 1, lastUpdated = :timestamp WHERE lang = :lang")
    suspend fun clearLanguage(lang: String, timestamp: Long = System.currentTimeMillis())

    /**
     * Delete multiple languages.
     */
    @Query("DELETE FROM string_cache WHERE lang IN (:languages)")
    suspend fun deleteLanguages(languages: List<String>)

    /**
     * Clean up old tombstones.
     */
    @Query("DELETE FROM string_cache WHERE deleted = 1 AND lastUpdated < :before")
    suspend fun purgeDeletedBefore(before: Long)

    /**
     * Clear entire cache.
     */
    @Query("DELETE FROM string_cache")
    suspend fun clearAllCache()

    // ====== SYNC METADATA ======

    /**
     * Get cache statistics.
     */
    @Query("""
        SELECT 
            COUNT(*) as totalStrings,
            COUNT(DISTINCT lang) as languageCount,
            MAX(lastUpdated) as lastUpdate
        FROM string_cache 
        WHERE deleted = 0
    """)
    /**
     * Aggregates over zero live rows still produce one row, with counts of 0 and a NULL
     * lastUpdate.
     */
    suspend fun getCacheStats(): CacheStats?

    /**
     * Get the last update time for a language.
     */
    @Query("SELECT MAX(lastUpdated) FROM string_cache WHERE lang = :lang AND deleted = 0")
    suspend fun getLastUpdateForLanguage(lang: String): Long?

    // ====== BATCH DELTA OPERATIONS ======

    /**
     * Apply delta sync changes atomically using transaction.
     * Handles the common pattern of applying inserts, updates, and deletes together.
     */
    @Transaction
    suspend fun applyDelta(
        toInsert: List<CachedString>,
        toUpdate: List<CachedString>,
        toDelete: List<Pair<String, String>>, // lang, key pairs
        timestamp: Long = System.currentTimeMillis()
    ) {
        // Apply inserts and updates
        if (toInsert.isNotEmpty()) {
            // Inserts run before updates, so a composite present in both lists ends up with the
            // toUpdate value.
            upsertStrings(toInsert)
        }
        if (toUpdate.isNotEmpty()) {
            upsertStrings(toUpdate)
        }
        
        // Mark deletes as tombstones
        if (toDelete.isNotEmpty()) {
            // Deletes are applied last, so a key that is also listed for insert or update ends up
            // tombstoned. Each pair must form the same "lang|key" composite as getString, so
            // ("fr", "home") gives "fr|home".
            val deleteComposites = toDelete.map { "${it.first}|${it.second}" }
            markAsDeletedBatch(deleteComposites, timestamp)
        }
    }

    /**
     * Bulk delta operations processed in chunks.
     */
    @Transaction
    suspend fun applyDeltaOptimized(
        toInsert: List<CachedString>,
        toUpdate: List<CachedString>,
        toDelete: List<String>, // composite keys
        timestamp: Long = System.currentTimeMillis()
    ) {
        // Batch insert/update operations in chunks
        val batchSize = 500
        (toInsert + toUpdate).chunked(batchSize).forEach { batch ->
            upsertStrings(batch)
        }
        
        // Batch delete operations
        toDelete.chunked(batchSize).forEach { batch ->
            markAsDeletedBatch(batch, timestamp)
        }
    }
}
