package com.solrinia.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Language response wrapper
 * Used for parsing API responses
 */
data class LanguageResponse(
    @SerializedName("success")
    val success: Boolean,
    
    @SerializedName("data")
    val data: ActiveLanguage,
    
    @SerializedName("message")
    val message: String? = null
)
