package com.solrinia.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * A language of the project's catalog as the languages endpoint lists it
 */
data class ActiveLanguage(
    @SerializedName("code")
    val code: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("isActive")
    val isActive: Boolean = true
)
