/*
 * Adapts a downstream string collector to a nullable upstream: each value gets a missing-string
 * fallback when null, is unescaped, is cached under its language and key, and is then emitted.
 */
package com.solrinia.sdk

import kotlinx.coroutines.flow.FlowCollector

internal class ResolvedStringCollector(
    private val collector: FlowCollector<String>,
    private val key: String,
    private val lang: String,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        val finalValue = value ?: StringProvider.formatMissingString(key)
        val resolvedValue = StringProvider.unescapeString(finalValue)
        val cacheKey = StringProvider.createCacheKey(lang, key)
        // The cache write comes before the emit and is skipped while smartCache is null.
        StringProvider.smartCache?.putWithTracking(cacheKey, resolvedValue)
        collector.emit(resolvedValue)
    }
}
