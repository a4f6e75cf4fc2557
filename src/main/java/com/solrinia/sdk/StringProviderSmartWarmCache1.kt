package com.solrinia.sdk

/**
 * Parameterless form that passes null and 0 to smartWarmCache.
 */
internal suspend fun StringProvider.smartWarmCacheResume() {
    smartWarmCache(null, 0)
}
