package com.solrinia.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Meta response wrapper
 * Used for parsing API responses
 */
data class MetaResponse(
    @SerializedName("success")
    val success: Boolean,
    
    @SerializedName("data")
    val data: MetaData,
    
    @SerializedName("message")
    val message: String? = null
)
