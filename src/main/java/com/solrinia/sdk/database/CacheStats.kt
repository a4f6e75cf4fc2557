package com.solrinia.sdk.database

/**
 * 缓存统计信息数据类
 */
data class CacheStats(
    val totalStrings: Int,
    val languageCount: Int,
    val lastUpdate: Long?
)
