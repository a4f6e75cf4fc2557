package com.solrinia.sdk

import androidx.datastore.preferences.core.intPreferencesKey
import com.solrinia.sdk.utils.SolriniaLogger
import kotlinx.coroutines.flow.first

/**
 * Returns the most frequently accessed string keys for a given language.
 *
 * @param lang The language code to query access patterns for.
 * @param limit Maximum number of keys to return.
 * @return List of string keys, ordered by access frequency (most accessed first).
 */
internal suspend fun getFrequentlyAccessedStrings(
    lang: String,
    limit: Int,
): List<String> {
    return try {
        // With no data store there are no counts, so the result is empty.
        val store = StringProvider.dataStore ?: return emptyList()
        val accessCounts = mutableMapOf<String, Int>()
        val database = StringProvider.database
        // With no database no keys are known, and the result is empty.
        if (database != null) {
            val dao = database.stringDao()
            val keys = dao.getKeysForLanguage(lang)
            for (key in keys) {
                val cacheKey = StringProvider.createCacheKey(lang, key)
                val accessKey = intPreferencesKey("access_count_$cacheKey")
                val count = store.getPreference(accessKey, 0).first()
                // Keys never accessed read as 0 and are left out.
                if (count > 0) {
                    accessCounts[key] = count
                }
            }
        }
        // The sort is stable, so equal counts keep the DAO key order. A negative limit makes take
        // throw, and the catch below turns that into an empty list.
        accessCounts.entries
            .sortedByDescending { it.value }
            .take(limit)
            .map { it.key }
    } catch (e: Exception) {
        SolriniaLogger.w("Failed to get frequently accessed strings for $lang: ${e.message}")
        emptyList()
    }
}
