package com.solrinia.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Data model representing the complete FAQ catalog.
 */
data class FAQCatalogData(
    @SerializedName("etag")
    val etag: String,

    @SerializedName("lastUpdated")
    val lastUpdated: String,

    @SerializedName("faqs")
    val faqs: List<FAQ>,

    @SerializedName("metadata")
    val metadata: FAQCatalogMetadata? = null,

    @SerializedName("checksum")
    val checksum: String? = null
)
