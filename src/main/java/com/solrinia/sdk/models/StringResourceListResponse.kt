/*
 * Wraps a list of string resources with a success flag and optional message.
 */
package com.solrinia.sdk.models

import com.google.gson.annotations.SerializedName

data class StringResourceListResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("data") val data: List<StringResource>,
    @SerializedName("message") val message: String? = null
)
