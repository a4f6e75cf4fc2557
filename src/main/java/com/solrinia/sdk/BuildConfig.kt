package com.solrinia.sdk

/**
 * Build constants of the SDK (release build)
 */
object BuildConfig {
    const val DEBUG = false
}
