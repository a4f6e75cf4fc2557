package com.solrinia.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Update version of FAQ
 */
data class FAQUpdate(
    @SerializedName("id")
    val id: Int,
    @SerializedName("question")
    val question: String = "",
    @SerializedName("answer")
    val answer: String = "",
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
) {
    /** Convert update to regular FAQ; createdAt falls back to updatedAt when missing */
    fun toFAQ(): FAQ = FAQ(
        id = id,
        question = question,
        answer = answer,
        tag = tag,
        subTags = subTags,
        languageCode = languageCode,
        appId = appId,
        createdAt = createdAt ?: updatedAt,
        updatedAt = updatedAt,
        deleted = deleted
    )
}
