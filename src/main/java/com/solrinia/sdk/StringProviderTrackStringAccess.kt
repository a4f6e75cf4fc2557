/*
 * Increments the stored access count for a cache key and logs when the count reaches a multiple of
 * five, such as 5, 10 or 15, while a count of 0 never qualifies. Failures only log a warning.
 */
package com.solrinia.sdk

import com.solrinia.sdk.datastore.SolriniaDataStore
import com.solrinia.sdk.utils.SolriniaLogger

internal suspend fun SolriniaDataStore.trackStringAccess(cacheKey: String) {
    try {
        val currentCount = incrementAccessCount(cacheKey)
        
        // Report frequently accessed keys on every fifth access
        if (currentCount >= 5 && currentCount % 5 == 0) {
            SolriniaLogger.d("String $cacheKey accessed $currentCount times - triggering smart warm")
        }
    } catch (e: Exception) {
        SolriniaLogger.w("Failed to track string access for $cacheKey: ${e.message}")
    }
}
