/*
 * Adds the token, an optional device id, and fixed Accept and User-Agent headers to every OkHttp
 * request, forwards it, and logs the response code with the elapsed time. The device id supplier
 * is asked again on each request.
 */
package com.solrinia.sdk.api

import com.solrinia.sdk.utils.SolriniaLogger
import okhttp3.Interceptor
import okhttp3.Response

/**
 * AuthInterceptor adds X-API-Token & X-Device-ID headers to every request
 */
class AuthInterceptor(
    private val apiToken: String,
    private val getDeviceId: () -> String?
) : Interceptor {
    
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val url = originalRequest.url.toString()
        val method = originalRequest.method
        
        // header() replaces any existing value of the same name rather than adding a second one.
        val requestBuilder = originalRequest.newBuilder()
            .header("X-API-Token", apiToken)
        
        // Add Device ID header if available
        getDeviceId()?.let { deviceId ->
            requestBuilder.header("X-Device-ID", deviceId)
            // Only the first 8 and last 4 characters are logged; an id shorter than 12 characters
            // shows overlapping parts.
            SolriniaLogger.d("   X-Device-ID: ${deviceId.take(8)}...${deviceId.takeLast(4)}")
        } ?: run {
            SolriniaLogger.w("   ⚠️ No Device ID available - X-Device-ID header NOT sent!")
        }
        
        val request = requestBuilder
            .header("Accept", "application/json")
            .header("User-Agent", "sb-sdk/2.0 (unknown; build 0)")
            .build()
        
        // Log request
        SolriniaLogger.i("🌐 API Request: $method $url")
        
        // Execute request
        val startTime = System.currentTimeMillis()
        val response = chain.proceed(request)
        // The elapsed time covers later interceptors and the network exchange; if proceed throws,
        // nothing below runs.
        val duration = System.currentTimeMillis() - startTime
        
        // Log response
        val status = if (response.isSuccessful) "✅" else "❌"
        SolriniaLogger.i("$status API Response: ${response.code} (${duration}ms)")
        
        return response
    }
}
