/*
 * Wraps a nullable string flow so that collecting it sends every upstream value through
 * ResolvedStringCollector, giving non-null resolved strings for one key and language.
 */
package com.solrinia.sdk

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ResolvedStringFlow(
    private val upstream: Flow<String?>,
    private val key: String,
    private val lang: String,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(ResolvedStringCollector(collector, key, lang))
    }
}
