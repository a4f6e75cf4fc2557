package com.solrinia.sdk.models

/**
 * Request parameters for metadata endpoint
 */
data class MetaRequest(
    val languageCode: String,
    val ifNoneMatch: String? = null
)
