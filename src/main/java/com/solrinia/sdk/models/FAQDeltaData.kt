/*
 * Carries one batch of FAQ updates from a delta payload, with the paging fields nextCursor and
 * hasMore plus a count, timestamp and optional checksum.
 */
package com.solrinia.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Gson fills each property from the JSON key named in its SerializedName annotation.
 */
data class FAQDeltaData(
    @SerializedName("updates")
    val updates: List<FAQUpdate>,
    
    @SerializedName("nextCursor")
    val nextCursor: String? = null,
    
    @SerializedName("hasMore")
    val hasMore: Boolean,
    
    @SerializedName("count")
    val count: Int,
    
    @SerializedName("timestamp")
    val timestamp: String,
    
    @SerializedName("checksum")
    val checksum: String? = null
)
