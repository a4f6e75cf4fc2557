package com.solrinia.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Response wrapper for full catalog endpoint
 */
data class FullCatalogResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("data")
    val data: CatalogData,
    @SerializedName("message")
    val message: String? = null
)
