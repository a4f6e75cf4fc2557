/*
 * Holds the flat delta-sync JSON payload that Gson fills through the serialized names, and adds
 * computed success, data and message getters so code expecting a wrapped response can read it
 * without a second shape.
 */
package com.solrinia.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Delta synchronization response
 */
data class DeltaResponse(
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
     * Wrapped-response accessors derived from the flat fields
     */
    val success: Boolean
        get() = true
    
    /**
     * Builds a new DeltaData on every access from the current flat fields.
     */
    val data: DeltaData
        get() = DeltaData(updates, nextCursor, hasMore, count, timestamp, checksum, experiments)
    
    /**
     * Always null, since the flat payload carries no message field.
     */
    val message: String?
        get() = null
}
