package com.solrinia.sdk.datastore

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import com.solrinia.sdk.models.ExperimentAssignment
import com.solrinia.sdk.utils.SolriniaLogger

import java.time.Instant
import java.util.UUID

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * DataStore manager for Solrinia SDK preferences and configuration
 */
class SolriniaDataStore(internal val context: Context) {

    /**
     * The delegate is scoped to this instance. DataStore allows only one active instance per file
     * in a process, so getInstance is what keeps this to one.
     */
    private val Context.dataStore: DataStore<Preferences> by
        preferencesDataStore(name = "solrinia_preferences")

    /**
     * The preferences DataStore of the given context (the JVM name keeps it apart from the
     * delegate's getter)
     */
    @JvmName("preferencesDataStoreOf")
    fun getDataStore(context: Context): DataStore<Preferences> = context.dataStore

    companion object {
        @Volatile private var INSTANCE: SolriniaDataStore? = null

        /**
         * Gets or creates the singleton SolriniaDataStore instance
         *
         * @param context The context used to access DataStore (application context recommended)
         * @return The singleton SolriniaDataStore instance
         */
        fun getInstance(context: Context): SolriniaDataStore =
                INSTANCE
                        ?: synchronized(this) {
                            // Checked again under the lock so that two threads racing past the
                            // first null check do not both construct an instance.
                            INSTANCE
                                    ?: SolriniaDataStore(context.applicationContext).also {
                                        INSTANCE = it
                                    }
                        }

        // Preference keys
        private val DEVICE_ID = stringPreferencesKey("device_id")
        // These names are what is written to disk. Renaming a key leaves existing values stored
        // under the old name, where they are no longer read.
        private val DEVICE_LOCALE = stringPreferencesKey("device_locale")
        internal val LANGUAGE_OVERRIDE = stringPreferencesKey("language_override")
        private val THEME_PREFERENCE = stringPreferencesKey("theme_preference")
        private val BASE_URL = stringPreferencesKey("base_url")
        private val SYNC_INTERVAL_MINUTES = intPreferencesKey("sync_interval_minutes")
        private val LAST_SYNC_TIMESTAMP = longPreferencesKey("last_sync_timestamp")
        private val LAST_SUCCESSFUL_SYNC = longPreferencesKey("last_successful_sync")
        private val SYNC_RETRY_COUNT = intPreferencesKey("sync_retry_count")

        // ETag keys for caching
        internal val META_ETAG = stringPreferencesKey("meta_etag")
        internal val CATALOG_ETAG = stringPreferencesKey("catalog_etag")
        private val UPDATES_ETAG = stringPreferencesKey("updates_etag")

        // FAQ V2 specific ETag keys
        private val FAQ_META_ETAG = stringPreferencesKey("faq_meta_etag")
        private val FAQ_CATALOG_ETAG = stringPreferencesKey("faq_catalog_etag")

        // Debug preferences
        private val V2_ENABLED_OVERRIDE = booleanPreferencesKey("v2_enabled_override")
        private val FALLBACK_ENABLED_OVERRIDE = booleanPreferencesKey("fallback_enabled_override")
        private val DEBUG_MODE_OVERRIDE = booleanPreferencesKey("debug_mode_override")
        private val PERFORMANCE_LOGGING_OVERRIDE =
                booleanPreferencesKey("performance_logging_override")

        // Performance and debug preferences
        private val PERFORMANCE_METRICS_ENABLED =
                booleanPreferencesKey("performance_metrics_enabled")
        private val DEBUG_LOGGING_ENABLED = booleanPreferencesKey("debug_logging_enabled")
        private val CACHE_STATS_ENABLED = booleanPreferencesKey("cache_stats_enabled")
        private val NETWORK_MONITORING_ENABLED =
                booleanPreferencesKey("network_monitoring_enabled")

        // Cache preferences
        private val CACHE_SIZE_LIMIT_MB = intPreferencesKey("cache_size_limit_mb")
        private val CACHE_EXPIRY_HOURS = intPreferencesKey("cache_expiry_hours")
        private val AUTO_CACHE_CLEANUP_ENABLED = booleanPreferencesKey("auto_cache_cleanup_enabled")

        private val KNOWN_LANGUAGES = stringSetPreferencesKey("known_languages")
        private val EXPERIMENTS_JSON = stringPreferencesKey("experiments_json")
        private const val EXPERIMENT_LIFETIME_MS = 30L * 24 * 60 * 60 * 1000
    }

    /**
     * The language id becomes part of the key name, so each language gets its own entry.
     */
    suspend fun setLastFaqFetch(languageId: String, timestamp: Long = System.currentTimeMillis()) {
        updatePreference(
                longPreferencesKey(
                        "last_faq_fetch_$languageId"
                ),
                timestamp
        )
    }

    suspend fun setLastNetworkFetch(cacheKey: String, timestamp: Long = System.currentTimeMillis()) {
        updatePreference(
                longPreferencesKey(
                        "last_network_fetch_$cacheKey"
                ),
                timestamp
        )
    }

/**
 * Safe preference update using DataStore edit API with atomic transactions
 *
 * ATOMICITY GUARANTEE: The entire update operation is atomic.
 * While not using explicit transactions, DataStore's edit() provides atomic updates.
 *
 * @param key The preference key to update
 * @param value The new value
 * @throws Exception if the update fails (e.g., disk full, permissions error)
 */
    suspend fun <T> updatePreference(key: Preferences.Key<T>, value: T) {
        try {
            context.dataStore.edit { preferences -> preferences[key] = value }
        } catch (e: Exception) {
            SolriniaLogger.e("Failed to update preference ${key.name}: ${e.message}", e)
            // The exception is rethrown after logging, so callers still see write failures such as
            // a full disk.
            throw e
        }
    }

    /**
     * Atomically remove a preference key.
     */
    suspend fun <T> removePreference(key: Preferences.Key<T>) {
        try {
            context.dataStore.edit { preferences -> preferences.remove(key) }
        } catch (e: Exception) {
            SolriniaLogger.e("Failed to remove preference ${key.name}: ${e.message}", e)
            throw e
        }
    }

    /**
     * A non-blank app-provided ID always wins and replaces any stored ID. A null or blank one
     * falls back to the stored or generated ID.
     */
    suspend fun getOrCreateDeviceId(appProvidedId: String? = null): String {
        // Use app-provided ID if available, otherwise get or create persistent ID
        if (!appProvidedId.isNullOrBlank()) {
            // Store the app-provided ID unless it is already stored
            if (context.dataStore.data.first()[DEVICE_ID] == appProvidedId) {
                // The write is skipped when the stored value already matches, to avoid a disk edit
                // on every call.
                return appProvidedId
            }
            updatePreference(DEVICE_ID, appProvidedId)

            // Log partial ID for security
            val displayId =
                    if (appProvidedId.length > 12) {
                        "${appProvidedId.take(8)}...${appProvidedId.takeLast(4)}"
                    } else {
                        "***"
                    }
            // IDs of 12 characters or fewer are logged only as "***". Longer ones show the first 8
            // and last 4 characters; a 36-character UUID shows 8 + "..." + 4.
            SolriniaLogger.d("Stored app-provided device ID: $displayId")
            return appProvidedId
        }

        // Check if we already have a persistent device ID
        val existingId = context.dataStore.data.first()[DEVICE_ID]
        // A stored blank ID counts as missing and is replaced with a new UUID.
        if (!existingId.isNullOrBlank()) {
            return existingId
        }

        // Generate and store new device ID for persistent A/B testing
        val generatedId = UUID.randomUUID().toString()
        // Checked again inside the edit, so concurrent first calls all keep the ID stored first
        val newDeviceId = context.dataStore.edit { preferences ->
            if (preferences[DEVICE_ID].isNullOrBlank()) preferences[DEVICE_ID] = generatedId
        }[DEVICE_ID]!!

        // Log only first 8 and last 4 chars for security
        val displayId =
                if (newDeviceId.length > 12) {
                    "${newDeviceId.take(8)}...${newDeviceId.takeLast(4)}"
                } else {
                    "***"
                }
        SolriniaLogger.i("Generated new device ID for A/B testing: $displayId")
        return newDeviceId
    }

    /**
     * Get preference with a default value used when it is missing
     *
     * Error handling: Reads from empty preferences if the store cannot be read
     */
    internal fun <T> getPreference(key: Preferences.Key<T>, defaultValue: T): Flow<T> {
        return context.dataStore
                .data
                .catch { exception ->
                    SolriniaLogger.e("Error reading preference ${key.name}", exception)
                    // On a read failure this emits empty preferences and then completes, so the
                    // flow yields defaultValue instead of throwing.
                    emit(emptyPreferences())
                }
                .map { preferences -> preferences[key] ?: defaultValue }
    }

    /**
     * Get nullable preference that can return null values
     *
     * Error handling: Returns null if preference cannot be read
     */
    internal fun <T> getNullablePreference(key: Preferences.Key<T>): Flow<T?> {
        return context.dataStore
                .data
                .catch { exception ->
                    SolriniaLogger.e("Error reading preference ${key.name}", exception)
                    // Same fallback as getPreference, but the flow yields null instead of a
                    // default.
                    emit(emptyPreferences())
                }
                .map { preferences -> preferences[key] }
    }

    /**
     * Increments and returns the access count for a cache key and records the access time.
     *
     * @param cacheKey The cache key to increment
     * @return The new access count after increment
     */
    suspend fun incrementAccessCount(cacheKey: String): Int {
        // Each distinct cacheKey creates two entries: this count and a last_access timestamp.
        val key = intPreferencesKey("access_count_$cacheKey")

        // A missing count reads as 0, so the first call for a key returns 1. Read and written in
        // one edit, so concurrent calls each add their own count.
        return context.dataStore.edit { preferences ->
            preferences[key] = (preferences[key] ?: 0) + 1
            preferences[longPreferencesKey("last_access_$cacheKey")] =
                    System.currentTimeMillis()
        }[key]!!
    }

    // ===== TRANSLATION DELETION DETECTION =====

    /**
     * Update the set of known language IDs
     *
     * @param languageIds Set of language IDs that should exist
     */
    suspend fun setKnownLanguages(languageIds: Set<String>) {
        updatePreference(KNOWN_LANGUAGES, languageIds)
        SolriniaLogger.d("Updated known languages: ${languageIds.joinToString(", ")}")
    }

    /**
     * Get the current set of known language IDs
     *
     * @return Set of stored language IDs
     */
    suspend fun getKnownLanguages(): Set<String> {
        // A missing set reads as empty. Read errors are not caught here and reach the caller.
        return context.dataStore.data.first()[KNOWN_LANGUAGES] ?: emptySet()
    }

    /**
     * Detect which languages have been deleted by comparing current vs previous sync
     *
     * @param currentLanguageIds Languages that exist in this sync
     * @return Set of language IDs that were deleted (existed before but not now)
     */
    suspend fun detectDeletedLanguages(currentLanguageIds: Set<String>): Set<String> {
        val previousLanguageIds = getKnownLanguages()
        // Only IDs that were known before and are absent now count as deleted. For example, {en,
        // fr, de} minus {en, de} gives {fr}. An empty stored set, as on first sync, yields
        // nothing.
        val deletedLanguages = previousLanguageIds - currentLanguageIds

        if (deletedLanguages.isNotEmpty()) {
            SolriniaLogger.w(
                    "Detected ${deletedLanguages.size} deleted languages: ${deletedLanguages.joinToString(", ")}"
            )
        }

        // The stored set is not updated here. Unless setKnownLanguages is called with the new set,
        // the same deletions are reported again next time.
        return deletedLanguages
    }

    // ========================================
    // AB TEST EXPERIMENTS METHODS
    // ========================================

    /**
     * Save experiments to preferences
     * Persists the experiment configurations as JSON
     */
    suspend fun saveExperiments(experiments: Map<String, Any?>) {
        // Unlike updatePreference, failures here are logged and swallowed, so a failed save never
        // reaches the caller.
        try {
            val experimentsJson = com.google.gson.Gson().toJson(experiments)
            updatePreference(EXPERIMENTS_JSON, experimentsJson)
            SolriniaLogger.d("Saved ${experiments.size} experiments to storage")
        } catch (e: Exception) {
            SolriniaLogger.e("Failed to save experiments: ${e.message}", e)
        }
    }

    /**
     * Get stored experiments
     * Returns the stored experiment configurations
     */
    suspend fun getExperiments(): Map<String, ExperimentAssignment> {
        return try {
            val experimentsJson = context.dataStore.data.first()[EXPERIMENTS_JSON]

            if (experimentsJson.isNullOrBlank()) {
                emptyMap()
            } else {
                val type =
                        object :
                                        com.google.gson.reflect.TypeToken<
                                            Map<String, ExperimentAssignment>
                                        >() {}
                                .type
                // Gson returns null for the JSON literal null, which maps to an empty map.
                com.google.gson.Gson().fromJson(experimentsJson, type) ?: emptyMap()
            }
        } catch (e: Exception) {
            // Malformed JSON or a read failure yields an empty map instead of an exception.
            SolriniaLogger.w("Failed to load experiments: ${e.message}")
            emptyMap()
        }
    }

    /**
     * Clear all stored experiments
     */
    suspend fun clearExperiments() {
        removePreference(EXPERIMENTS_JSON)
        SolriniaLogger.d("Cleared all experiments")
    }
    /**
     * Removes expired experiment assignments and returns how many were removed.
     * An assignment holds no end time of its own: it expires EXPERIMENT_LIFETIME_MS (30 days)
     * after its assignedAt. One whose assignedAt cannot be read is kept.
     */
    suspend fun cleanupExpiredExperiments(): Int {
        val experiments = getExperiments()
        val cutoff = System.currentTimeMillis() - EXPERIMENT_LIFETIME_MS
        val kept = experiments.filterValues { assignment ->
            val assignedAt = runCatching { Instant.parse(assignment.assignedAt).toEpochMilli() }.getOrNull()
            assignedAt == null || assignedAt >= cutoff
        }
        val expiredCount = experiments.size - kept.size
        if (expiredCount > 0) {
            saveExperiments(kept)
        }
        return expiredCount
    }

    /**
     * Removes the access tracking of incrementAccessCount (access_count_* and last_access_*) for
     * cache keys last accessed before the given time
     */
    suspend fun cleanupOldCacheData(before: Long) {
        context.dataStore.edit { preferences ->
            val staleKeys = preferences.asMap().keys
                .filter { it.name.startsWith("last_access_") && (preferences[it] as? Long ?: 0L) < before }
                .map { it.name.removePrefix("last_access_") }
            for (cacheKey in staleKeys) {
                preferences.remove(intPreferencesKey("access_count_$cacheKey"))
                preferences.remove(longPreferencesKey("last_access_$cacheKey"))
            }
            SolriniaLogger.d("Removed access tracking of ${staleKeys.size} cache keys")
        }
    }
}
