package com.solrinia.sdk

/**
 * Initializes or retrieves the device ID.
 */
internal suspend fun initializeDeviceId(providedDeviceId: String?): String? {
    // Null when the data store has not been set up.
    return StringProvider.dataStore?.getOrCreateDeviceId(providedDeviceId)
}
