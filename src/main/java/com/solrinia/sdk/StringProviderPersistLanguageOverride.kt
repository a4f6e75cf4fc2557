/*
 * Saves or clears the stored language override: a non-null language is written, and null removes
 * the key. Any exception is logged instead of thrown.
 */
package com.solrinia.sdk

import com.solrinia.sdk.datastore.SolriniaDataStore
import com.solrinia.sdk.utils.SolriniaLogger

internal suspend fun StringProvider.persistLanguageOverride(lang: String?) {
    try {
        dataStore?.let { store ->
            if (lang != null) {
                store.updatePreference(SolriniaDataStore.LANGUAGE_OVERRIDE, lang)
            } else {
                store.removePreference(SolriniaDataStore.LANGUAGE_OVERRIDE)
            }
        }
        // This is logged even when there is no data store, so nothing was saved.
        SolriniaLogger.d("Persisted language override: $lang")
    } catch (e: Exception) {
        SolriniaLogger.e("Failed to persist language override", e)
    }
}
