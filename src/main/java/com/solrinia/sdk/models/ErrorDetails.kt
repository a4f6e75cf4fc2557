package com.solrinia.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Error details from API
 */
data class ErrorDetails(
    @SerializedName("code")
    val code: String,
    
    @SerializedName("message")
    val message: String,
    
    @SerializedName("details")
    val details: Map<String, Any>? = null,
    
    @SerializedName("retryAfter")
    val retryAfter: Int? = null
)
