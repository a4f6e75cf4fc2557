package com.solrinia.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Response wrapper for FAQ meta endpoint
 */
data class FAQMetaResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("data")
    val data: FAQMetaData,
    @SerializedName("message")
    val message: String? = null
)
