package com.solrinia.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Internal metadata for FAQ catalog synchronization
 */
data class FAQCatalogMetadata(
    @SerializedName("version")
    val version: Int = 1,
    
    @SerializedName("totalCount")
    val totalCount: Int,
    
    @SerializedName("language")
    val language: String,
    
    @SerializedName("generatedAt")
    val generatedAt: String? = null
)
