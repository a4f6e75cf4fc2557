package com.solrinia.sdk

/**
 * Memory cache statistics
 */
data class CacheStats(
    val memorySize: Int,
    val memoryMaxSize: Int,
    val memoryHitCount: Long,
    val memoryMissCount: Long,
    val memoryEvictionCount: Long
)
