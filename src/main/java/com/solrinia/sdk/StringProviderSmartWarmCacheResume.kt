package com.solrinia.sdk

/**
 * Parameterless form that passes the device locale and 0 to smartWarmCache.
 */
internal suspend fun StringProvider.smartWarmCacheResume() {
    smartWarmCache(deviceLocale(), 0)
}
