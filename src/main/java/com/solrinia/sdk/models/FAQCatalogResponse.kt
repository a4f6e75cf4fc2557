package com.solrinia.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Response from FAQ catalog endpoint
 */
data class FAQCatalogResponse(
    @SerializedName("success")
    val success: Boolean,
    
    @SerializedName("data")
    val data: FAQCatalogData,
    
    @SerializedName("message")
    val message: String? = null
)
