package com.solrinia.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Delta update data structure
 */
data class DeltaData(
    @SerializedName("updates")
    val updates: List<StringUpdate>,

    @SerializedName("nextCursor")
    val nextCursor: String? = null,

    @SerializedName("hasMore")
    val hasMore: Boolean,

    @SerializedName("count")
    val count: Int,

    @SerializedName("timestamp")
    val timestamp: String,

    @SerializedName("checksum")
    val checksum: String? = null,

    @SerializedName("experiments")
    val experiments: Map<String, ExperimentAssignment>? = null
) {
    /**
     * Convert updates to StringDelta list
     */
    val diff: List<StringDelta>
        get() = updates.map { it.toStringDelta() }
}
