package com.solrinia.sdk

import androidx.collection.LruCache
import com.solrinia.sdk.api.StringSyncV2Client
import com.solrinia.sdk.datastore.SolriniaDataStore
import com.solrinia.sdk.models.ApiResult
import com.solrinia.sdk.models.StringUpdate
import com.solrinia.sdk.utils.SolriniaLogger

/**
 * Manages loading strings from the API with SmartCache integration.
 * Handles both single string requests and batch operations with prefetching.
 */
internal object StringProvider {
    private var smartCache: LruCache<String, String>? = null
    private var networkClient: StringSyncV2Client? = null
    private var circuitBreaker: CircuitBreaker? = null
    private var configuration: SolriniaConfiguration? = null
    private var dataStore: SolriniaDataStore? = null
    private var _experimentResolver: ExperimentResolver? = null
    
    /**
     * Sync result data class for tracking hydration sources
     * No sensitive content - only hash-like identifiers
     */
    data class SyncResult(
        val success: Boolean,
        val catalogHash: String,  // Hash for idempotency, no content
        val updatedAt: String,
        val languageCode: String,
        val source: String = "unknown"  // "unknown", "delta", "full", "cached", "seed"
    )
    
    /**
     * Check if network operations are properly configured
     */
    fun isNetworkConfigured(): Boolean {
        /**
         * Only the client and configuration are checked. A null cache or data store just makes
         * those steps no-ops through the safe calls.
         */
        return networkClient != null && configuration != null
    }
    
    /**
     * Performs delta sync to fetch only changed strings.
     * Returns true if successful, false on a network error or an exception.
     * An API error falls back to a full catalog sync and returns its result.
     */
    suspend fun performDeltaSync(lang: String, since: Long): Boolean {
        try {
            SolriniaLogger.i("Performing delta sync for $lang since $since")
            
            // A missing client throws here and is handled by the catch below
            val client = networkClient!!
            
            val result = client.getAllDeltaUpdatesWithExperiments(lang, since, 1000)
            
            when (result) {
                is ApiResult.Success -> {
                    val updateResponse = result.data
                    val updates = updateResponse.updates
                    
                    // An empty delta still records the fetch and applies the experiments, and it
                    // returns true. The cache is left untouched.
                    if (updates.isEmpty()) {
                        val experimentCount = updateResponse.experiments?.size ?: 0
                        SolriniaLogger.i("📦 Delta response: No string updates, experiments: $experimentCount")
                        // On this path the fetch time is recorded before the experiments are
                        // processed. If processExperiments throws, the catch still returns false,
                        // but the fetch time has already been stored.
                        dataStore?.setLastNetworkFetch(lang)
                        
                        // Update experiment assignments even if no string changes
                        updateResponse.experiments?.let { experiments ->
                            processExperiments(experiments, lang)
                        }
                        
                        return true
                    }
                    
                    val experimentCount = updateResponse.experiments?.size ?: 0
                    SolriniaLogger.i("📦 Delta response: ${updates.size} string updates, experiments: $experimentCount")
                    
                    // Apply changes to local storage
                    applyDeltaUpdates(updates, lang)
                    
                    // Process experiment assignments if present
                    updateResponse.experiments?.let { experiments ->
                        processExperiments(experiments, lang)
                    }
                    
                    // Update last sync timestamp
                    dataStore?.setLastNetworkFetch(lang)
                    
                    // Invalidate only changed keys in cache to avoid stale data
                    updates.forEach { update: StringUpdate ->
                        val cacheKey = createCacheKey(update.languageCode, update.key)
                        // This runs only after applyDeltaUpdates and setLastNetworkFetch have
                        // succeeded. If either throws, the catch returns false and the old cached
                        // values stay. The key uses each update's own languageCode, not lang.
                        smartCache?.remove(cacheKey)
                    }
                    
                    SolriniaLogger.i("Invalidated ${updates.size} changed keys from cache")
                    
                    SolriniaLogger.i("Delta sync completed successfully for $lang: ${updates.size} changes applied")
                    return true
                }
                
                is ApiResult.NotModified -> {
                    SolriniaLogger.i("Delta sync: No updates available (304)")
                    
                    // Still update last fetch time
                    dataStore?.setLastNetworkFetch(lang)
                    // A 304 counts as success and only refreshes the fetch time.
                    return true
                }
                
                is ApiResult.Error -> {
                    SolriniaLogger.w("Delta sync failed for $lang (${result.code}): ${result.message} - falling back to full catalog")
                    // Unlike a network error, an API error does not return false directly. The
                    // result is whatever the full catalog sync returns.
                    return performFullCatalogSync(lang) // Fallback to full sync
                }
                
                is ApiResult.NetworkError -> {
                    SolriniaLogger.e("Delta sync network error for $lang: ${result.exception.message}")
                    // There is no fallback here, and the fetch time is not recorded.
                    return false
                }
            }
            
        } catch (e: Exception) {
            SolriniaLogger.e("Exception during delta sync for $lang: ${e.message}", e)
            return false
        }
    }
    
}
