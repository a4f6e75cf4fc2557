package com.solrinia.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * String map response wrapper
 * Used for parsing API responses
 */
data class StringMapResponse(
    @SerializedName("success")
    val success: Boolean,
    
    @SerializedName("data")
    val data: Map<String, String>,
    
    @SerializedName("message")
    val message: String? = null
)
