/*
 * Carries one Gson-mapped boolean read from the JSON field updated.
 */
package com.solrinia.sdk.models

import com.google.gson.annotations.SerializedName

data class UpdateStatus(
    @SerializedName("updated")
    val updated: Boolean
)
