package com.solrinia.sdk.api

import com.solrinia.sdk.SolriniaExtensions
import com.solrinia.sdk.models.ActiveLanguage
import com.solrinia.sdk.models.ApiResult
import com.solrinia.sdk.models.CatalogData
import com.solrinia.sdk.models.DeltaData
import com.solrinia.sdk.models.MetaData
import com.solrinia.sdk.models.StringUpdate
import com.solrinia.sdk.utils.SolriniaLogger
import java.io.IOException
import java.time.Instant
import java.time.format.DateTimeFormatter
import retrofit2.Response

/**
 * Client of the strings v2 endpoints that maps each response to an ApiResult:
 * 304 to NotModified, a success to Success with the body's data and the ETag header,
 * any other code to Error and an I/O failure to NetworkError.
 */
class StringSyncV2Client(val api: SolriniaApi) {

    /**
     * Builds the API through createApiInstance (HTTPS and allowlisted hosts only)
     */
    constructor(baseUrl: String, authToken: String) : this(SolriniaExtensions.createApiInstance(baseUrl, authToken))

    /**
     * Full catalog of a language; a matching etag gives NotModified
     */
    suspend fun getFullCatalog(lang: String, etag: String?): ApiResult<CatalogData> =
        call { api.getFullStringCatalog(lang, etag) }.map { it.data }

    /**
     * Catalog metadata of a language; a matching etag gives NotModified
     */
    suspend fun checkMeta(lang: String, etag: String?): ApiResult<MetaData> =
        call { api.getStringsMeta(lang, etag) }.map { it.data }

    /**
     * Active languages of the project
     */
    suspend fun getActiveLanguages(): ApiResult<List<ActiveLanguage>> =
        call { api.getActiveLanguages(onlyActive = true) }.map { it.data }

    /**
     * Every update since the given time (milliseconds, sent as ISO-8601), following nextCursor
     * page by page while hasMore is set, with the experiment assignments of the last page
     */
    suspend fun getAllDeltaUpdatesWithExperiments(lang: String, since: Long, limit: Int): ApiResult<DeltaData> {
        val sinceText = DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(since))
        val updates = ArrayList<StringUpdate>()
        var cursor: String? = null
        while (true) {
            val page = call { api.getStringsUpdates(lang, sinceText, cursor, limit) }
            // Anything but a page of updates ends the walk with that result
            if (page !is ApiResult.Success) return page.map { it.data }
            val data = page.data.data
            updates.addAll(data.updates)
            cursor = data.nextCursor
            if (!data.hasMore || cursor == null) {
                return ApiResult.Success(data.copy(updates = updates, nextCursor = null, count = updates.size), page.etag)
            }
        }
    }

    private suspend fun <T> call(request: suspend () -> Response<T>): ApiResult<T> {
        return try {
            val response = request()
            val etag = response.headers()["ETag"]
            val body = response.body()
            when {
                response.code() == 304 -> ApiResult.NotModified(etag)
                response.isSuccessful && body != null -> ApiResult.Success(body, etag)
                else -> ApiResult.Error(response.code(), response.errorBody()?.string() ?: response.message())
            }
        } catch (e: IOException) {
            SolriniaLogger.w("Network error: ${e.message}")
            ApiResult.NetworkError(e)
        }
    }

    private fun <T, R> ApiResult<T>.map(transform: (T) -> R): ApiResult<R> = when (this) {
        is ApiResult.Success -> ApiResult.Success(transform(data), etag)
        is ApiResult.NotModified -> ApiResult.NotModified(etag)
        is ApiResult.Error -> ApiResult.Error(code, message)
        is ApiResult.NetworkError -> ApiResult.NetworkError(exception)
    }
}
