package com.solrinia.sdk.api

import com.solrinia.sdk.models.LanguageListResponse
import com.solrinia.sdk.models.DeltaResponse
import com.solrinia.sdk.models.FAQCatalogResponse
import com.solrinia.sdk.models.FAQDeltaResponse
import com.solrinia.sdk.models.FAQMetaResponse
import com.solrinia.sdk.models.FullCatalogResponse
import com.solrinia.sdk.models.MetaResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

/**
 * Retrofit interface for Solrinia API v2.
 * Enhanced with ETag support and delta sync capabilities.
 */
interface SolriniaApi {
    
    /**
     * Get strings metadata (ETag information)
     * GET client/strings-v2/meta?languageCode=xx
     * Header: If-None-Match: current_etag (optional)
     */
    @GET("client/strings-v2/meta")
    suspend fun getStringsMeta(
        @Query("languageCode") languageCode: String,
        @Header("If-None-Match") ifNoneMatch: String? = null
    ): Response<MetaResponse>
    
    /**
     * Get strings updates (delta sync)
     * GET client/strings-v2/updates?languageCode=xx&since=cursor&cursor=optional&limit=optional
     */
    @GET("client/strings-v2/updates")
    suspend fun getStringsUpdates(
        @Query("languageCode") languageCode: String,
        @Query("since") since: String,
        @Query("cursor") cursor: String? = null,
        @Query("limit") limit: Int? = null,
        @Header("If-None-Match") ifNoneMatch: String? = null
    ): Response<DeltaResponse>
    
    /**
     * Get full string catalog
     * GET client/strings-v2/catalog?languageCode=xx
     * Header: If-None-Match: current_etag (optional)
     */
    @GET("client/strings-v2/catalog")
    suspend fun getFullStringCatalog(
        @Query("languageCode") languageCode: String,
        @Header("If-None-Match") ifNoneMatch: String? = null
    ): Response<FullCatalogResponse>
    
    /**
     * Get active languages for the project
     * GET client/languages?onlyActive=true/false
     */
    @GET("client/languages")
    suspend fun getActiveLanguages(
        @Query("onlyActive") onlyActive: Boolean
    ): Response<LanguageListResponse>
    
    /**
     * Get FAQ metadata (ETag information with potential 304 response)
     * GET client/faqs/meta?languageCode=xx
     * Header: If-None-Match: current_etag (optional)
     */
    @GET("client/faqs/meta")
    suspend fun getFAQsMeta(
        @Query("languageCode") languageCode: String,
        @Header("If-None-Match") ifNoneMatch: String? = null
    ): Response<FAQMetaResponse>
    
    /**
     * Get FAQ updates (delta sync)
     * GET client/faqs/updates?languageCode=xx&since=cursor&cursor=optional&limit=optional
     */
    @GET("client/faqs/updates")
    suspend fun getFAQsUpdates(
        @Query("languageCode") languageCode: String,
        @Query("since") since: String,
        @Query("cursor") cursor: String? = null,
        @Query("limit") limit: Int? = null
    ): Response<FAQDeltaResponse>
    
    /**
     * Get full FAQ catalog
     * GET client/faqs/catalog?languageCode=xx&tag=optional
     * Header: If-None-Match: current_etag (optional)
     */
    @GET("client/faqs/catalog")
    suspend fun getFullFAQCatalog(
        @Query("languageCode") languageCode: String,
        @Query("tag") tag: String? = null,
        @Header("If-None-Match") ifNoneMatch: String? = null
    ): Response<FAQCatalogResponse>
}
