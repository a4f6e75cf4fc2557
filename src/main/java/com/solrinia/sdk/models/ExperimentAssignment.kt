package com.solrinia.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Experiment assignment
 */
data class ExperimentAssignment(
    @SerializedName("experimentId")
    val experimentId: String,
    
    @SerializedName("experimentKey")
    val experimentKey: String,
    
    @SerializedName("variantName")
    val variantName: String,
    
    @SerializedName("assignedAt")
    val assignedAt: String
)
