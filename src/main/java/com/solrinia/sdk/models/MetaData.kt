package com.solrinia.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Meta data class for metadata endpoint
 */
data class MetaData(
    @SerializedName("etag")
    val etag: String,

    @SerializedName("lastUpdated")
    val lastUpdated: String,

    @SerializedName("version")
    val version: Int = 1,

    @SerializedName("checksum")
    val checksum: String? = null,

    @SerializedName("activeExperimentCount")
    val activeExperimentCount: Int? = null
)
