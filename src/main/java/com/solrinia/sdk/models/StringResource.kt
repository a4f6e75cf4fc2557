/*
 * Holds one localized string, mapped by Gson from JSON fields; description may be omitted.
 */
package com.solrinia.sdk.models

import com.google.gson.annotations.SerializedName

data class StringResource(
    @SerializedName("key")
    val key: String,
    @SerializedName("value")
    val value: String,
    @SerializedName("language")
    val language: String,
    @SerializedName("description")
    val description: String? = null
)
