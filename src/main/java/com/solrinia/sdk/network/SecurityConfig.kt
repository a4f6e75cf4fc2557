package com.solrinia.sdk.network

/**
 * Network security settings applied when the API client is built
 */
object SecurityConfig {
    // Set from the manifest's com.solrinia.enable_ssl_pinning by autoInitialize
    @Volatile
    var certificatePinningEnabled: Boolean = false
}
