package com.solrinia.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * FAQ meta information for cache validation
 */
data class FAQMetaData(
    @SerializedName("etag")
    val etag: String,
    
    @SerializedName("lastUpdated")
    val lastUpdated: String,
    
    @SerializedName("version")
    val version: Int = 1,
    
    @SerializedName("totalCount")
    val totalCount: Int,
    
    @SerializedName("checksum")
    val checksum: String? = null
)
