package com.solrinia.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Response wrapper for language map endpoint
 */
data class LanguageMapResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("data")
    val data: Map<String, String>,
    @SerializedName("message")
    val message: String? = null
)
