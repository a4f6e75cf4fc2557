package com.solrinia.sdk

import android.content.Context
import java.util.Locale

/**
 * Settings of initialize(context)
 */
data class SolriniaConfiguration(
    val baseApiUrl: String,
    val apiKey: String,
    val defaultLang: String,
    val enableLogging: Boolean? = null
)

/**
 * Loads the settings from the manifest meta-data that autoInitialize reads.
 * Without com.solrinia.default_locale the device language is the default language.
 */
internal object ConfigLoader {
    fun loadConfig(context: Context): SolriniaConfiguration {
        val config = SolriniaExtensions.readManifestConfig(context)
        return SolriniaConfiguration(
            baseApiUrl = config.apiUrl,
            apiKey = config.apiToken,
            defaultLang = config.defaultLocale.ifEmpty { Locale.getDefault().language }
        )
    }
}
