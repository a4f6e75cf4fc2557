/*
 * Room DAO over the faq_cache table, where rows are found by a composite key built from lang, tag
 * and id. Most reads skip rows with deleted = 1, so soft-deleted rows stay stored until
 * purgeDeletedBefore or a hard delete removes them. Writes go through REPLACE inserts, @Update, or
 * a raw INSERT OR REPLACE that always clears the deleted flag. Both delta methods run in one
 * transaction: they save rows first and then soft-delete by composite key, stamping each deletion
 * with one shared timestamp.
 */
package com.solrinia.sdk.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface FAQDao {

    // Get single FAQ using composite key
    @Query("SELECT * FROM faq_cache WHERE composite = :composite AND deleted = 0 LIMIT 1")
    suspend fun getFAQ(composite: String): CachedFAQ?

    // Convenience method to get FAQ by components
    suspend fun getFAQ(lang: String, tag: String, id: Int): CachedFAQ? {
        // Builds the key with CachedFAQ.createCompositeKey and delegates to the single-argument
        // query, so both overloads look up the same row.
        return getFAQ(CachedFAQ.createCompositeKey(lang, tag, id))
    }

    // Get all FAQs for a tag
    @Query("SELECT * FROM faq_cache WHERE lang = :lang AND tag = :tag AND deleted = 0 ORDER BY id")
    suspend fun getFAQsForTag(lang: String, tag: String): List<CachedFAQ>

    // Get all FAQs for a language (all tags)
    @Query("SELECT * FROM faq_cache WHERE lang = :lang AND deleted = 0 ORDER BY tag, id")
    suspend fun getAllFAQsForLanguage(lang: String): List<CachedFAQ>

    // Insert methods with conflict resolution
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFAQ(cachedFAQ: CachedFAQ)

    /**
     * A row that clashes on a unique or primary key is replaced, and the object's own deleted
     * value is written as it stands.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFAQs(cachedFAQs: List<CachedFAQ>)

    // Update method
    @Update
    suspend fun updateFAQ(cachedFAQ: CachedFAQ)

    // Mark individual FAQ as deleted (soft delete)
    @Query("UPDATE faq_cache SET deleted = 1, lastUpdated = :timestamp WHERE lang = :lang AND tag = :tag AND id = :id")
    suspend fun markAsDeleted(lang: String, tag: String, id: Int, timestamp: Long = System.currentTimeMillis())

    // Reactive queries with Flow
    @Query("SELECT * FROM faq_cache WHERE lang = :lang AND tag = :tag AND deleted = 0 ORDER BY id")
    fun observeFAQsForTag(lang: String, tag: String): Flow<List<CachedFAQ>>

    /**
     * Room re-emits the list whenever faq_cache changes, ordered by tag and then id.
     */
    @Query("SELECT * FROM faq_cache WHERE lang = :lang AND deleted = 0 ORDER BY tag, id")
    fun observeAllFAQsForLanguage(lang: String): Flow<List<CachedFAQ>>

    // Debug/utility queries
    @Query("SELECT DISTINCT lang FROM faq_cache WHERE deleted = 0 ORDER BY lang")
    suspend fun getAvailableLanguages(): List<String>

    /**
     * A tag whose rows are all soft-deleted no longer appears here.
     */
    @Query("SELECT DISTINCT tag FROM faq_cache WHERE lang = :lang AND deleted = 0 ORDER BY tag")
    suspend fun getAvailableTagsForLanguage(lang: String): List<String>

    /**
     * COUNT never returns null, so a language with no live rows gives 0.
     */
    @Query("SELECT COUNT(*) FROM faq_cache WHERE lang = :lang AND deleted = 0")
    suspend fun getFAQCountForLanguage(lang: String): Int

    @Query("SELECT COUNT(*) FROM faq_cache WHERE lang = :lang AND tag = :tag AND deleted = 0")
    suspend fun getFAQCountForTag(lang: String, tag: String): Int

    // Get FAQs modified after timestamp
    @Query("SELECT * FROM faq_cache WHERE lang = :lang AND lastUpdated > :since ORDER BY lastUpdated")
    suspend fun getFAQsUpdatedSince(lang: String, since: Long): List<CachedFAQ>

    // Bulk delete operations
    @Query("UPDATE faq_cache SET deleted = 1, lastUpdated = :timestamp WHERE lang = :lang")
    suspend fun clearLanguage(lang: String, timestamp: Long = System.currentTimeMillis())

    /**
     * The WHERE clause has no deleted filter, so rows that are already soft-deleted get a fresh
     * lastUpdated, which delays their removal by purgeDeletedBefore.
     */
    @Query("UPDATE faq_cache SET deleted = 1, lastUpdated = :timestamp WHERE lang = :lang AND tag = :tag")
    suspend fun clearTag(lang: String, tag: String, timestamp: Long = System.currentTimeMillis())

    // Hard delete operations (use sparingly)
    @Query("DELETE FROM faq_cache WHERE lang = :lang")
    suspend fun deleteLanguage(lang: String)

    /**
     * Only tombstones are removed, and the comparison is strict: with before = 1000, a row stamped
     * 999 is purged and one stamped 1000 is kept.
     */
    @Query("DELETE FROM faq_cache WHERE deleted = 1 AND lastUpdated < :before")
    suspend fun purgeDeletedBefore(before: Long)

    /**
     * Removes live and soft-deleted rows alike, leaving no tombstones behind.
     */
    @Query("DELETE FROM faq_cache")
    suspend fun clearAllCache()

    // Utility queries for cache management
    @Query("SELECT MAX(lastUpdated) FROM faq_cache WHERE lang = :lang AND deleted = 0")
    suspend fun getLastUpdateForLanguage(lang: String): Long?

    @Query("SELECT MAX(lastUpdated) FROM faq_cache WHERE lang = :lang AND tag = :tag AND deleted = 0")
    suspend fun getLastUpdateForTag(lang: String, tag: String): Long?

    // Atomic operations for delta sync
    @Transaction
    suspend fun applyDelta(
        toInsert: List<CachedFAQ>,
        toUpdate: List<CachedFAQ>,
        toDelete: List<Triple<String, String, Int>>, // lang, tag, id
        timestamp: Long = System.currentTimeMillis()
    ) {
        // Apply inserts and updates
        if (toInsert.isNotEmpty()) {
            // The empty checks skip calls that would do nothing.
            insertFAQs(toInsert)
        }
        if (toUpdate.isNotEmpty()) {
            // Updates also go through the REPLACE insert, so an update for a row that is not
            // cached yet inserts it.
            insertFAQs(toUpdate)
        }

        // Apply deletions
        if (toDelete.isNotEmpty()) {
            // Each Triple is destructured as lang, tag, id to build the same key that getFAQ uses.
            val compositeKeys = toDelete.map { (lang, tag, id) ->
                CachedFAQ.createCompositeKey(lang, tag, id)
            }
            // Deletions run after the saves, so a key present in both toInsert and toDelete ends
            // up soft-deleted.
            markAsDeletedBatch(compositeKeys, timestamp)
        }
    }

    // Additional utility methods with composite key support
    @Query("UPDATE faq_cache SET deleted = 1, lastUpdated = :timestamp WHERE composite IN (:compositeKeys)")
    suspend fun markAsDeletedBatch(compositeKeys: List<String>, timestamp: Long)

    /**
     * The deleted column is fixed at 0, so upserting a soft-deleted row brings it back to life.
     */
    @Query("""
        INSERT OR REPLACE INTO faq_cache
        (composite, id, lang, question, answer, tag, subTags, appId, createdAt, lastUpdated, deleted)
        VALUES (:composite, :id, :lang, :question, :answer, :tag, :subTags, :appId, :createdAt, :lastUpdated, 0)
    """)
    suspend fun upsertFAQ(
        composite: String,
        id: Int,
        lang: String,
        question: String,
        answer: String,
        tag: String,
        subTags: String,
        appId: String,
        createdAt: Long,
        lastUpdated: Long
    )

    // Batch upsert
    @Transaction
    suspend fun upsertFAQs(cachedFAQs: List<CachedFAQ>) {
        // Runs one statement per row; any failure rolls back the whole batch.
        cachedFAQs.forEach { faq ->
            upsertFAQ(
                faq.composite,
                faq.id,
                faq.lang,
                faq.question,
                faq.answer,
                faq.tag,
                faq.subTags,
                faq.appId,
                faq.createdAt,
                faq.lastUpdated
            )
        }
    }

    // Delta sync transaction working in chunks
    @Transaction
    suspend fun applyDeltaOptimized(
        toInsert: List<CachedFAQ>,
        toUpdate: List<CachedFAQ>,
        toDelete: List<String>, // composite keys only
        timestamp: Long = System.currentTimeMillis()
    ) {
        // Process in chunks of 500 entries
        val chunkSize = 500

        // Handle inserts and updates together using chunked upsert
        val allToSave = toInsert + toUpdate
        // The concatenated saves are split into chunks of 500, so 1200 rows become 500, 500 and
        // 200. Deletions are split the same way, which caps each IN list at 500 bound keys. All
        // chunks share the outer transaction, so a failure in any chunk undoes everything. Deletes
        // run last, so a key that is both saved and deleted ends up soft-deleted.
        allToSave.chunked(chunkSize).forEach { chunk ->
            upsertFAQs(chunk)
        }

        // Handle deletions in chunks
        toDelete.chunked(chunkSize).forEach { chunk ->
            markAsDeletedBatch(chunk, timestamp)
        }
    }
}
