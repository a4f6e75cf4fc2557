/*
 * Returns a language's stored last network fetch time, or 0 when there is no store or value.
 */
package com.solrinia.sdk

import androidx.datastore.preferences.core.longPreferencesKey
import kotlinx.coroutines.flow.first

internal suspend fun StringProvider.lastNetworkFetch(lang: String): Long {
    return dataStore?.getPreference(longPreferencesKey("last_network_fetch_$lang"), 0L)?.first() ?: 0L
}
