package com.solrinia.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Response wrapper for languages endpoint
 */
data class LanguageListResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("data")
    val data: List<ActiveLanguage>,
    @SerializedName("message")
    val message: String? = null
)
