package com.solrinia.sdk.models

/**
 * A result wrapper used to communicate the outcome (success, error, not modified) to the caller.
 *
 * @param T The type of the data held in the result.
 */
sealed class ApiResult<out T> {
    /** The operation was successful and data was retrieved. */
    data class Success<out T>(val data: T, val etag: String? = null) : ApiResult<T>()

    /** The operation was successful, and no new data was available. */
    data class NotModified<out T>(val etag: String? = null) : ApiResult<T>()

    /** The operation failed with an error code and message. */
    data class Error<out T>(val code: Int, val message: String) : ApiResult<T>()

    /** The operation failed due to a network issue. */
    data class NetworkError<out T>(val exception: Throwable) : ApiResult<T>()
}
