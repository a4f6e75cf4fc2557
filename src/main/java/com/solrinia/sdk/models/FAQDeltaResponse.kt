package com.solrinia.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Response from FAQ delta endpoint for incremental updates
 */
data class FAQDeltaResponse(
    @SerializedName("success")
    val success: Boolean,
    
    @SerializedName("data")
    val data: FAQDeltaData,
    
    @SerializedName("message")
    val message: String? = null,
    
    @SerializedName("timestamp")
    val responseTimestamp: String? = null
)
