package com.solrinia.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Error response model for V2 APIs
 */
data class V2ErrorResponse(
    @SerializedName("success")
    val success: Boolean = false,
    
    @SerializedName("error")
    val error: ErrorDetails,
    
    @SerializedName("message")
    val message: String? = null
)
