package com.solrinia.sdk

/**
 * 智能缓存统计信息
 */
data class SmartCacheStats(
    val size: Int,
    val maxSize: Int,
    val hitCount: Long,
    val missCount: Long,
    val evictionCount: Long,
    val languageDistribution: Map<String, Int>,
    val averageAccessFrequency: Double,
    val currentLanguage: String?
)
