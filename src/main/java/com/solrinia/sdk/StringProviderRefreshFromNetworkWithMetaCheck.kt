/*
 * Refreshes a language's cached strings from the network and returns whether the refresh
 * succeeded. With no stored fetch time or no cached rows, it runs a full catalog sync. Otherwise
 * it asks the server whether the catalog changed since the stored ETag, and the answer picks a
 * delta sync, a full sync, or no sync. Any exception yields false.
 */
package com.solrinia.sdk

import androidx.datastore.preferences.core.longPreferencesKey
import com.solrinia.sdk.datastore.SolriniaDataStore
import com.solrinia.sdk.models.ApiResult
import com.solrinia.sdk.utils.SolriniaLogger
import kotlinx.coroutines.flow.first

internal suspend fun StringProvider.refreshFromNetworkWithMetaCheck(lang: String): Boolean {
    try {
        val lastFetch = dataStore?.getPreference(longPreferencesKey("last_network_fetch_$lang"), 0L)?.first() ?: 0L
        val cachedCount = database?.stringDao()?.getStringCountForLanguage(lang) ?: 0

        // A fetch time of 0 means the language was never fetched. A stored time with 0 cached rows
        // still forces the full catalog, because the cache is empty.
        return if (lastFetch == 0L || cachedCount <= 0) {
            SolriniaLogger.i("First sync for $lang - fetching full catalog")
            performFullCatalogSync(lang)
        } else {
            val etag = dataStore?.getNullablePreference(SolriniaDataStore.META_ETAG)?.first()
            val metaResult = networkClient!!.checkMeta(lang, etag)
            
            when (metaResult) {
                is ApiResult.NotModified -> {
                    SolriniaLogger.i("Meta check: No changes for $lang (304 Not Modified)")
                    // Nothing changed, so only the fetch time is updated and the refresh counts as
                    // a success.
                    dataStore?.setLastNetworkFetch(lang)
                    true
                }
                is ApiResult.Success -> {
                    SolriniaLogger.i("Meta check: Changes detected for $lang - version: ${metaResult.data.version}, lastUpdated: ${metaResult.data.lastUpdated}")
                    // The new ETag is stored only after the delta sync succeeded, so a failed
                    // sync is tried again on the next refresh.
                    performDeltaSync(lang, lastFetch).also { synced ->
                        if (synced) metaResult.etag?.let { dataStore?.updatePreference(SolriniaDataStore.META_ETAG, it) }
                    }
                }
                is ApiResult.Error -> {
                     // A server error, unlike a network error, still leads to a sync, using the
                     // full catalog.
                     SolriniaLogger.w("Meta check failed for $lang (${metaResult.code}): ${metaResult.message} - falling back to full catalog")
                     performFullCatalogSync(lang)
                }
                is ApiResult.NetworkError -> {
                    // A network failure starts no sync and returns false.
                    SolriniaLogger.e("Meta check network error for $lang: ${metaResult.exception.message}")
                    false
                }
            }
        }
    } catch (e: Exception) {
        SolriniaLogger.e("Exception during network refresh for $lang: ${e.message}", e)
        return false
    }
}
