/*
 * Takes the first stored override value and, when it is not blank, applies it to both the cached
 * device locale and the smart cache's current language; any exception is only logged.
 */
package com.solrinia.sdk

import com.solrinia.sdk.datastore.SolriniaDataStore
import com.solrinia.sdk.utils.SolriniaLogger
import kotlinx.coroutines.flow.first

/**
 * Restores the persisted language override from DataStore into the in-memory cache.
 * Called during initialize().
 */
internal suspend fun restoreLanguageOverride() {
    try {
        val persistedLanguage =
            StringProvider.dataStore?.getNullablePreference(SolriniaDataStore.LANGUAGE_OVERRIDE)?.first()
        // Null covers both a missing data store and no stored override, so neither case changes
        // any state.
        if (!persistedLanguage.isNullOrBlank()) {
            StringProvider.cachedDeviceLocale = persistedLanguage
            StringProvider.smartCache?.setCurrentLanguage(persistedLanguage)
            SolriniaLogger.i("Restored language override from DataStore: $persistedLanguage")
        }
    } catch (e: Exception) {
        SolriniaLogger.w("Failed to restore language override: ${e.message}")
    }
}
