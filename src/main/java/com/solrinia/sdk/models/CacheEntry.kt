package com.solrinia.sdk.models

/**
 * One memory cache entry with its tracking figures, for monitoring and debugging
 */
data class CacheEntry(
    val key: String,
    val language: String,
    val stringKey: String,
    val value: String,
    val accessCount: Int,
    val lastAccessed: Long,
    val size: Int,
    val createdAt: Long,
    val priority: Int,
    val isCurrentLanguage: Boolean,
    val ageMinutes: Int,
    val accessFrequencyPerHour: Float
)
