package com.solrinia.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * The language code is read from either a languageCode or a language JSON field.
 */
data class StringUpdate(
    @SerializedName("id") val id: Int,
    @SerializedName("key") val key: String,
    @SerializedName("value") val value: String,
    @SerializedName("languageCode", alternate = ["language"]) val languageCode: String,
    @SerializedName("appId") val appId: String,
    @SerializedName("userId") val userId: String,
    @SerializedName("createdAt") val createdAt: String? = null,
    @SerializedName("updatedAt") val updatedAt: String,
    @SerializedName("description") val description: String? = null,
    @SerializedName("deleted") val deleted: Boolean
) {
    /**
     * Deleted records take precedence over insert or update, and their delta carries no value.
     */
    fun toStringDelta(): StringDelta {
        // A record whose creation and update times match is treated as newly inserted
        val operation = when {
            deleted -> DeltaOperation.DELETE
            // A missing createdAt never yields INSERT, so such records become UPDATE.
            createdAt != null && createdAt == updatedAt -> DeltaOperation.INSERT
            else -> DeltaOperation.UPDATE
        }

        // The delta's timestamp is the record's update time; createdAt only decides the operation.
        return StringDelta(
            operation = operation,
            lang = languageCode,
            key = key,
            value = if (deleted) null else value,
            timestamp = updatedAt,
            description = description
        )
    }
}
