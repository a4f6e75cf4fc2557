/*
 * Wraps a single string resource with a success flag and an optional message.
 */
package com.solrinia.sdk.models

import com.google.gson.annotations.SerializedName

data class StringResourceResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("data") val data: StringResource,
    @SerializedName("message") val message: String? = null
)
