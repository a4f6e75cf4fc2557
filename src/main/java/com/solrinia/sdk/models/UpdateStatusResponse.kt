/*
 * Pairs an update status with a success flag and optional message text.
 */
package com.solrinia.sdk.models

import com.google.gson.annotations.SerializedName

data class UpdateStatusResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("data") val data: UpdateStatus,
    @SerializedName("message") val message: String? = null
)
