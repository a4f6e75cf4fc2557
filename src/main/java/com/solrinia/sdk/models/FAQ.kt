package com.solrinia.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * FAQ model class.
 */
data class FAQ(
    @SerializedName("id")
    val id: Int,

    @SerializedName("question")
    val question: String,

    @SerializedName("answer")
    val answer: String,

    @SerializedName("tag")
    val tag: String,

    @SerializedName("subTags")
    val subTags: List<String> = emptyList(),

    @SerializedName("languageCode")
    val languageCode: String? = null,

    @SerializedName("appId")
    val appId: String? = null,

    @SerializedName("createdAt")
    val createdAt: String? = null,

    @SerializedName("updatedAt")
    val updatedAt: String? = null,

    @SerializedName("deleted")
    val deleted: Boolean = false
)
