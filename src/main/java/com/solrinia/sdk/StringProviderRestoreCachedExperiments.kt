package com.solrinia.sdk

import com.solrinia.sdk.utils.SolriniaLogger

/**
 * Reads the cached experiment assignments from the data store.
 */
internal suspend fun restoreCachedExperiments() {
    /*
     * Attempt to retrieve cached experiments from the data store.
     * If an exception occurs, it is caught below for logging.
     */
    try {
        // A missing data store gives an empty list, the same as having no cached experiments.
        val cachedExperiments = StringProvider.dataStore?.getExperiments().orEmpty()
        if (cachedExperiments.isNotEmpty()) {
        }
    } catch (e: Exception) {
        // Failures are only logged, so callers never see the exception.
        SolriniaLogger.w("Failed to restore cached experiments: ${e.message}", e)
    }
}
