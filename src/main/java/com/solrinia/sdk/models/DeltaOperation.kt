/*
 * Enumerates insert, update and delete operations; Gson reads and writes each by its uppercase
 * name.
 */
package com.solrinia.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Delta operation
 */
enum class DeltaOperation {
    @SerializedName("INSERT")
    INSERT,
    @SerializedName("UPDATE")
    UPDATE,
    @SerializedName("DELETE")
    DELETE
}
