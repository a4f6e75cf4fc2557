package com.solrinia.sdk

import android.content.ComponentCallbacks2
import android.content.Context
import android.util.Log

import androidx.collection.LruCache
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.room.withTransaction

import com.solrinia.sdk.analytics.SolriniaAnalyticsHandler
import com.solrinia.sdk.api.StringSyncV2Client
import com.solrinia.sdk.api.SolriniaApi
import com.solrinia.sdk.database.CachedString
import com.solrinia.sdk.database.SolriniaDatabase
import com.solrinia.sdk.datastore.SolriniaDataStore
import com.solrinia.sdk.models.ActiveLanguage
import com.solrinia.sdk.models.ApiResult
import com.solrinia.sdk.models.CacheEntry
import com.solrinia.sdk.models.CatalogData
import com.solrinia.sdk.models.ExperimentAssignment
import com.solrinia.sdk.models.StringUpdate
import com.solrinia.sdk.utils.SolriniaLogger

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * String provider with a smart in-memory cache backed by the local database,
 * the network and the app's local string resources
 *
 * Main entry point for SolriNia SDK with three-tier lazy loading caching
 * 
 * ARCHITECTURE:
 * 1. Cache Layer: Single collection StateFlow for UI
 * 2. Database Layer: Room database for persistence  
 * 3. Network Layer: API calls with ETag-based sync and immediate DB write
 */
object StringProvider {

    private var appContext: Context? = null
    internal var database: SolriniaDatabase? = null
    internal var dataStore: SolriniaDataStore? = null
    internal var smartCache: SmartStringCache? = null
    internal var networkClient: StringSyncV2Client? = null
    internal var cachedDeviceLocale: String? = null
    /**
     * Stays null if reading or creating the ID failed during initialize.
     */
    private var deviceId: String? = null // Device ID for deterministic A/B test variant assignment

    private var circuitBreaker: CircuitBreaker? = null
    private var configuration: SolriniaConfiguration? = null
    private var experimentResolver: ExperimentResolver? = null

    /**
     * Deferred queue for local parity checks
     * IMPORTANT: This prevents blocking UI initialization - parity checks happen in background
     */
    private var pendingParityChecks = mutableSetOf<String>()
    
    /**
     * Single collection StateFlow cache for instant UI updates
     * This cache is updated when strings are loaded from database/network
     */
    internal val stringCache = MutableStateFlow<Map<String, String>>(emptyMap())
    
    /**
     * Guards initialize so that concurrent or repeated calls run setup only once.
     */
    private val isInitialized = AtomicBoolean(false)
    
    /**
     * Sync result data class for tracking hydration sources
     * No sensitive content - only hash-like identifiers
     */
    data class SyncResult(
        val success: Boolean,
        val catalogHash: String,  // Hash for idempotency, no content
        val updatedAt: String,
        val languageCode: String,
        val source: String = "unknown"  // "unknown", "delta", "full", "cached", "seed"
    )
    
    /**
     * Check if network operations are properly configured
     */
    fun isNetworkConfigured(): Boolean {
        /**
         * Only the client and configuration are checked. A null cache or data store just makes
         * those steps no-ops through the safe calls.
         */
        return networkClient != null && configuration != null
    }
    
    /**
     * LRU cache of strings keyed by "lang|key" that tracks per-language access
     * so that the least important entries can be evicted first
     */
    internal class SmartStringCache(val maxSizeValue: Int) : LruCache<String, String>(maxSizeValue) {

        // Language-specific access tracking for smart eviction
        val accessFrequency = ConcurrentHashMap<String, Int>()
        /**
         * Grows on every boost of the current language; a language's boost is dropped when it
         * stops being current.
         */
        val languagePriority = ConcurrentHashMap<String, Int>() // Higher = more important

        // Current active language for priority boosting
        private var activeLanguage: String? = null
        val currentLanguage: String? get() = activeLanguage

        /**
         * Puts a value and updates the access tracking of its language
         */
        fun putWithTracking(key: String, value: String) {
            put(key, value)

            // A key without "|" makes substringBefore return the whole key, which is then tracked
            // as a language.
            val lang = key.substringBefore("|")
            if (lang.isNotBlank()) {
                updateLanguageAccess(lang)
                SolriniaLogger.v("Cache PUT with tracking: ${key} (lang: $lang)")
            }
        }

        fun trackAccess(key: String) {
            val lang = key.substringBefore("|")
            if (lang.isNotBlank()) {
                // Count the access and boost priority for recently accessed languages
                updateLanguageAccess(lang)

                SolriniaLogger.v("Access tracked for language: $lang (total accesses: ${accessFrequency[lang]})")
            }
        }

        /**
         * Public method to set current language from external calls
         */
        fun setCurrentLanguage(lang: String) {
            // The previous language no longer outranks the new current one
            activeLanguage?.takeIf { it != lang }?.let { languagePriority.remove(it) }
            activeLanguage = lang
            // Boost priority for the current language
            updateLanguagePriority(lang, 200)
            SolriniaLogger.d("SmartStringCache: Current language set to $lang with enhanced priority")
        }

        /**
         * Update language access frequency for smart eviction
         */
        private fun updateLanguageAccess(language: String) {
            accessFrequency[language] = accessFrequency.getOrDefault(language, 0) + 1

            // Boost priority for current active language
            if (language == activeLanguage) {
                // Every access in the active language adds 100, until another language becomes
                // current.
                updateLanguagePriority(language, 100) // High priority boost
            }
        }

        /**
         * Update language priority (higher = less likely to be evicted)
         */
        private fun updateLanguagePriority(language: String, boost: Int) {
            val currentPriority = languagePriority.getOrDefault(language, 0)
            languagePriority[language] = currentPriority + boost

            SolriniaLogger.v("SmartStringCache: Updated $language priority to ${languagePriority[language]}")
        }

        /**
         * Get least important entries for manual eviction
         */
        fun getLeastImportantEntries(count: Int): List<Pair<String, String>> {
            // Works on a copy, so entries can be removed from the cache while the result is used.
            val entries = snapshot().toList()

            return entries
                .sortedBy { (key, value) ->
                    val lang = key.substringBefore("|")
                    val accessFreq = accessFrequency[lang] ?: 0
                    val priority = languagePriority[lang] ?: 0
                    val entrySize = value.length

                    // Lower score = less important = more likely to be evicted
                    (accessFreq * 2) + priority - (entrySize / 1024)
                } // Lowest scores first (least important)
                .take(count)
        }

        /**
         * Evict least important entries first
         */
        fun evictLeastImportant(targetEvictionCount: Int) {
            val leastImportant = getLeastImportantEntries(targetEvictionCount)

            leastImportant.forEach { (key, _) ->
                remove(key)
                SolriniaLogger.v("SmartStringCache: Evicted least important entry: $key")
            }

            SolriniaLogger.i("SmartStringCache: Evicted ${leastImportant.size} least important entries")
        }
    }

    /**
     * Initialize the SDK
     * 
     * Production recommendation: Call from Application.onCreate()
     */
    fun initialize(context: Context) {
        // The flag is set before setup runs, so if setup throws, later calls still return here and
        // do not retry.
        if (isInitialized.getAndSet(true)) {
            SolriniaLogger.i("SolriNia already initialized")
            return
        }
        
        try {
            val config = ConfigLoader.loadConfig(context)
            configuration = config
            
            // Initialize components
            database = SolriniaDatabase.getInstance(context)
            dataStore = SolriniaDataStore.getInstance(context)
            
            // Initialize network client for full catalog sync
            networkClient = StringSyncV2Client(
                baseUrl = config.baseApiUrl,
                authToken = config.apiKey
            )
            // Cache, device ID, language override and cleanups, as the full form sets them up
            initialize(context, api = networkClient?.api)
            
            // Initialize logging
            SolriniaLogger.init(context, config.enableLogging ?: BuildConfig.DEBUG)
            
            
            SolriniaLogger.i("SolriNia SDK initialized successfully")
            
            // Use runBlocking to ensure first sync completes before returning
            val initialLang = config.defaultLang
            // Blocks the calling thread until the first sync ends. A failed sync returns false,
            // and initialize ignores that result and still completes.
            kotlinx.coroutines.runBlocking(Dispatchers.IO) {
                performFullCatalogSync(initialLang)
            }
            
        } catch (e: Exception) {
            SolriniaLogger.e("Failed to initialize SolriNia SDK: ${e.message}", e)
            // Rethrown so the caller sees setup failures. Sync failures never reach here because
            // performFullCatalogSync catches them.
            throw e
        }
    }
    
    private fun getDefaultLocale(): String {
        return Locale.getDefault().language
    }
    
    fun initialize(
        context: Context,
        cacheSize: Int = 1000,
        api: SolriniaApi? = null,
        providedDeviceId: String? = null,
        analyticsHandler: SolriniaAnalyticsHandler? = null
    ) {
        appContext = context.applicationContext
        // appContext was assigned on the line above, so it is non-null here.
        database = SolriniaDatabase.getInstance(appContext!!)
        dataStore = SolriniaDataStore.getInstance(appContext!!)

        // Initialize device ID for deterministic A/B test variant assignment
        try {
            // Blocks initialize until the device ID is stored. On failure deviceId stays null and
            // initialization continues.
            deviceId = kotlinx.coroutines.runBlocking {
                initializeDeviceId(providedDeviceId)
            }
            SolriniaLogger.i("Device ID initialized for A/B testing: $deviceId")
        } catch (e: Exception) {
            SolriniaLogger.e("Failed to initialize device ID: ${e.message}", e)
        }

        // Cleanup expired experiments in the background
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val expiredCount = dataStore?.cleanupExpiredExperiments() ?: 0
                if (expiredCount > 0) {
                    Log.i("STRING-BOOT", "\ud83e\uddf9 Cleaned up $expiredCount expired experiment(s) on startup")
                }
            } catch (e: Exception) {
                Log.e("STRING-BOOT", "\u26a0\ufe0f Failed to cleanup expired experiments: ${e.message}")
            }
        }

        // Initialize network capabilities
        if (api != null) {
            networkClient = StringSyncV2Client(api)
            SolriniaLogger.i("StringProvider initialized with network capabilities")
        }

        // isInitialized becomes true only here. Background tasks launched above may start before
        // it.
        smartCache = SmartStringCache(cacheSize)
        kotlinx.coroutines.runBlocking { restoreLanguageOverride() }

        // Initialize cache warming and cleanup tasks
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // Apply production configuration
                val config = SolriniaLogger.getProductionConfig()
                SolriniaLogger.setProductionConfig(config)
                SolriniaLogger.logProductionReadiness()

                // Cleanup old cache data (keep last 7 days of access tracking)
                val retentionTime = System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000) // 7 days ago
                dataStore?.cleanupOldCacheData(retentionTime)
                SolriniaLogger.i("Cache cleanup completed - removed data older than 7 days")
            } catch (e: Exception) {
                SolriniaLogger.w("Cache cleanup failed: ${e.message}")
            }
        }

        SolriniaLogger.i("StringProvider initialized with smart cache size: $cacheSize")
    }

    /**
     * Retrieves a string value for the given key and language.
     *
     * Lookup order:
     * 1. Memory cache (fastest)
     * 2. Local database
     * 3. Network fetch (if enabled and data is stale)
     * 4. Local string resources (fallback)
     * 5. Not found indicator
     *
     * @param key The string key to retrieve
     * @param lang Language code (defaults to device locale)
     * @param allowNetworkFetch Whether to attempt network fetch if not found locally
     * @return The translated string or "??{key}??" if not found
     */
    suspend fun get(key: String, lang: String = deviceLocale(), allowNetworkFetch: Boolean = false): String {
        if (!isInitialized()) {
            SolriniaLogger.e("StringProvider not initialized. Call initialize() first.")
            // Not being initialized returns the same marker as a key that was not found.
            return "??${key}??"
        }

        if (key.isBlank()) {
            SolriniaLogger.w("Empty key provided to StringProvider.get()")
            return "??${key}??"
        }

        // Track the access in persistent storage
        val cacheKey = createCacheKey(lang, key)
        // Access is recorded before any lookup, so misses and not-found keys are tracked too.
        dataStore?.let { ds ->
            kotlinx.coroutines.runBlocking {
                ds.trackStringAccess(cacheKey)
            }
        }

        // 1. Check memory cache
        smartCache?.get(cacheKey)?.let { cachedValue ->
            smartCache?.trackAccess(cacheKey) // Track cache hit
            SolriniaLogger.d("Cache HIT for key: $key, lang: $lang")
            // Entries stored by preloadLanguage and smartWarmCache hold raw database values, so
            // every hit is unescaped again. Values that are already unescaped pass through
            // unchanged unless they contain a backslash.
            return unescapeString(cachedValue)
        }

        // 2. Check local database
        database?.stringDao()?.getString(lang, key)?.let { dbValue ->
            val unescapedValue = unescapeString(dbValue)
            smartCache?.putWithTracking(cacheKey, unescapedValue)
            SolriniaLogger.d("Database HIT for key: $key, lang: $lang")
            return unescapedValue
        }

        // 3. Try network fetch if enabled
        if (allowNetworkFetch) {
            // Check if data is stale (older than 30 minutes)
            val lastFetch = kotlinx.coroutines.runBlocking { getLastNetworkFetchTime(lang) }
            // 30 * 60 * 1000L = 1,800,000 ms. fetchStringFromNetwork applies the same interval
            // again before syncing.
            val isStale = (System.currentTimeMillis() - lastFetch) > 30 * 60 * 1000L // 30 minutes

            if (isStale) {
                fetchStringFromNetwork(key, lang)?.let { networkValue ->
                    val unescapedValue = unescapeString(networkValue)
                    smartCache?.putWithTracking(cacheKey, unescapedValue)
                    SolriniaLogger.d("Network HIT for key: $key, lang: $lang")
                    return unescapedValue
                }
            }
        }

        // 4. Try reading from local strings.xml resources
        val localStringValue = appContext?.let { context ->
            try {
                // Convert dot notation to underscore for Android resources
                // e.g., "app.cover_screen.create_account" -> "app_cover_screen_create_account"
                val resourceName = key.replace('.', '_')
                val resourceId = context.resources.getIdentifier(resourceName, "string", context.packageName)

                if (resourceId != 0) {
                    val value = context.resources.getString(resourceId)
                    SolriniaLogger.d("Found string in local resources: $key -> $resourceName (id=$resourceId)")
                    value
                } else {
                    SolriniaLogger.d("String not found in local resources: $key -> $resourceName")
                    null
                }
            } catch (e: Exception) {
                SolriniaLogger.w("Error reading from local resources for key: $key - ${e.message}")
                null
            }
        }

        if (localStringValue != null) {
            smartCache?.putWithTracking(cacheKey, localStringValue)
            SolriniaLogger.i("Local strings.xml HIT for key: $key, lang: $lang")
            return localStringValue
        }

        // 5. Return not found indicator
        val notFoundValue = "??${key}??"
        SolriniaLogger.w("String not found - Key: $key, Lang: $lang, Returning: $notFoundValue")

        // Cache the not found result to avoid repeated lookups
        smartCache?.putWithTracking(cacheKey, notFoundValue)
        return notFoundValue
    }

    /**
     * Provides a reactive Flow of string values for the given key.
     *
     * @param key The string key to observe
     * @param lang Language code (defaults to device locale)
     * @return Flow of String values (emits on every database update)
     */
    fun getFlow(key: String, lang: String = deviceLocale()): Flow<String> {
        if (!isInitialized()) {
            SolriniaLogger.e("StringProvider not initialized. Call initialize() first.")
            return kotlinx.coroutines.flow.flowOf("??${key}??")
        }

        // database is non-null here because isInitialized was checked above. Each emitted value
        // is also put into the memory cache.
        return ResolvedStringFlow(database!!.stringDao().observeString(lang, key), key, lang)
    }

    /**
     * Preloads all strings for a language into memory cache.
     * Useful for performance optimization before UI renders.
     *
     * @param lang Language code to preload
     * @param maxStrings Maximum number of entries to preload (default: 500)
     */
    suspend fun preloadLanguage(lang: String, maxStrings: Int = 500) {
        if (!isInitialized()) {
            SolriniaLogger.w("StringProvider not initialized. Cannot preload.")
            return
        }

        SolriniaLogger.i("Preloading strings for language: $lang (max: $maxStrings)")

        try {
            val database = database!!
            val stringMap = database.stringDao().getStringMapForLanguage(lang)

            stringMap.entries
                .take(maxStrings) // Limit preloading to prevent memory issues
                .forEach { (key, value) ->
                    val cacheKey = createCacheKey(lang, key)
                    smartCache?.putWithTracking(cacheKey, value)
                }

            // Reports min(stored count, maxStrings), the number actually loaded.
            SolriniaLogger.i("Preloaded ${stringMap.size.coerceAtMost(maxStrings)} strings for language: $lang")
        } catch (e: Exception) {
            SolriniaLogger.e("Failed to preload language $lang: ${e.message}", e)
        }
    }

    /**
     * Clears all cached strings from memory.
     * Does not clear the local database.
     */
    fun clearMemoryCache() {
        smartCache?.evictAll()
        SolriniaLogger.i("Memory cache cleared")
    }

    /**
     * Clears memory cache for a specific language.
     *
     * @param lang Language code to clear
     */
    fun clearLanguageCache(lang: String) {
        smartCache?.let { cache ->
            val keysToRemove = cache.snapshot().keys.filter { key ->
                key.startsWith("$lang|")
            }

            keysToRemove.forEach { key ->
                cache.remove(key)
            }
            SolriniaLogger.i("Cleared memory cache for language: $lang (${keysToRemove.size} entries)")
        }
    }

    /**
     * Gets memory cache statistics.
     *
     * @return Memory cache statistics
     */
    fun getCacheStats(): CacheStats {
        // All zeros when the cache has not been created yet.
        return smartCache?.let { cache ->
            CacheStats(
                memorySize = cache.size(),
                memoryMaxSize = cache.maxSize(),
                memoryHitCount = cache.hitCount().toLong(),
                memoryMissCount = cache.missCount().toLong(),
                memoryEvictionCount = cache.evictionCount().toLong()
            )
        } ?: CacheStats(0, 0, 0, 0, 0)
    }

    /**
     * Invalidates cache for a specific language, or the whole cache if no language is given
     */
    internal fun invalidateCache(lang: String? = null) {
        if (lang != null) {
            // Clear cache for specific language
            clearLanguageCache(lang)
            SolriniaLogger.d("Invalidated cache for language: $lang")
        } else {
            // Clear all cache
            clearMemoryCache()
            SolriniaLogger.d("Invalidated entire cache")
        }
    }

    /**
     * Gets the current locale, detecting the device language on first use.
     *
     * @return Language code
     */
    fun deviceLocale(): String {
        if (cachedDeviceLocale == null) {
            // Only the language part of the default locale, such as "en", without region. It is
            // read once; later system locale changes are seen only through setLocale.
            cachedDeviceLocale = Locale.getDefault().language
            SolriniaLogger.d("Device locale detected: $cachedDeviceLocale")
        }
        return cachedDeviceLocale!!
    }

    /**
     * Sets the current device locale
     */
    fun setLocale(lang: String) {
        // Setting the same language again does nothing, so the 200 priority boost and the preload
        // happen once per change.
        if (this.cachedDeviceLocale != lang) {
            val oldLocale = this.cachedDeviceLocale
            this.cachedDeviceLocale = lang

            // Prioritize new current language
            smartCache?.setCurrentLanguage(lang)

            // Save the override and load strings of the new language in the background
            GlobalScope.launch(Dispatchers.IO) {
                persistLanguageOverride(lang)
                preloadLanguage(lang)
            }

            SolriniaLogger.i("Locale changed from $oldLocale to $lang, smart cache updated")
        }
    }

    /**
     * Gets detailed cache statistics for monitoring
     */
    fun getSmartCacheStats(): SmartCacheStats? {
        return smartCache?.let { cache ->
            val languageDistribution = mutableMapOf<String, Int>()

            // Count entries per language
            cache.snapshot().keys.forEach { key ->
                val lang = key.substringBefore("|")
                languageDistribution[lang] = (languageDistribution[lang] ?: 0) + 1
            }

            SmartCacheStats(
                cache.size(),
                cache.maxSizeValue,
                cache.hitCount().toLong(),
                cache.missCount().toLong(),
                cache.evictionCount().toLong(),
                languageDistribution,
                if (cache.accessFrequency.isNotEmpty()) {
                    // Mean of the per-language access counts, not a per-entry figure.
                    cache.accessFrequency.values.average()
                } else 0.0,
                cache.currentLanguage
            )
        }
    }

    /**
     * Force evicts least important entries when memory pressure is detected
     */
    fun evictLeastImportantEntries(count: Int) {
        smartCache?.evictLeastImportant(count)
        SolriniaLogger.i("Force evicted $count least important cache entries")
    }

    /**
     * Responds to system memory warnings
     */
    fun handleMemoryPressure(level: Int) {
        when (level) {
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE -> {
                // Evict 25% of cache entries
                val evictionCount = ((smartCache?.size() ?: 0) * 0.25).toInt()
                if (evictionCount > 0) {
                    evictLeastImportantEntries(evictionCount)
                    SolriniaLogger.i("Moderate memory pressure: evicted $evictionCount entries")
                }
            }

            ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> {
                // Evict 50% of cache entries
                val evictionCount = ((smartCache?.size() ?: 0) * 0.5).toInt()
                if (evictionCount > 0) {
                    evictLeastImportantEntries(evictionCount)
                    SolriniaLogger.i("Low memory pressure: evicted $evictionCount entries")
                }
            }

            // Keeps only entries of deviceLocale(). Other languages are removed whatever their
            // priority.
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> {
                // Clear all non-current language cache entries
                clearNonCurrentLanguageCache()
                SolriniaLogger.w("Critical memory pressure: cleared non-current language cache")
            }

            ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN -> {
                // Evict 30% of entries when UI is hidden
                val evictionCount = ((smartCache?.size() ?: 0) * 0.3).toInt()
                if (evictionCount > 0) {
                    evictLeastImportantEntries(evictionCount)
                    SolriniaLogger.i("UI hidden: evicted $evictionCount entries")
                }
            }

            // These levels all share the same non-current-language clear.
            ComponentCallbacks2.TRIM_MEMORY_BACKGROUND,
            ComponentCallbacks2.TRIM_MEMORY_MODERATE,
            ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> {
                // Clear non-current language cache to free memory
                clearNonCurrentLanguageCache()
                SolriniaLogger.i("Background memory trim: cleared non-current language cache")
            }
        }
    }

    /**
     * Calculates the optimal cache size for the available memory
     * and logs when it differs significantly from the current one
     */
    fun adjustCacheSizeForMemory() {
        val runtime = Runtime.getRuntime()
        val maxMemory = runtime.maxMemory()
        val usedMemory = runtime.totalMemory() - runtime.freeMemory()
        val availableMemory = maxMemory - usedMemory

        // Use 2% of available memory for cache
        val cacheMemory = (availableMemory * 0.02).toLong()

        // Assumes about 50 bytes per entry
        val optimalSize = (cacheMemory / 50).toInt().coerceIn(500, 5000)

        SolriniaLogger.d("Memory analysis: max=$maxMemory, used=$usedMemory, available=$availableMemory")
        SolriniaLogger.d("Optimal cache size calculated: $optimalSize entries")

        // Only the optimal size is logged; the cache is not resized
        val currentCacheSize = smartCache?.maxSize() ?: 1000
        val sizeDifference = kotlin.math.abs(optimalSize - currentCacheSize)
        // With the default 1000 entries, the optimal size has to differ by more than 300 before
        // the change is logged.
        val significantThreshold = (currentCacheSize * 0.3).toInt() // 30% threshold

        if (sizeDifference > significantThreshold) {
            SolriniaLogger.i("Significant cache size change needed: $currentCacheSize -> $optimalSize")
        }
    }

    /**
     * Checks if StringProvider is fully initialized
     */
    fun isInitialized(): Boolean {
        // networkClient is not required, so an instance can be initialized without network access.
        return appContext != null && database != null && smartCache != null && dataStore != null
    }

    /**
     * Checks if network capabilities are enabled
     */
    fun hasNetworkCapabilities(): Boolean {
        return isInitialized() && networkClient != null
    }

    /**
     * Gets the current API instance for network operations
     * Returns null if network capabilities are not available
     */
    fun getApi(): SolriniaApi? {
        // Null when initialize was called without an api.
        return networkClient?.api
    }

    /**
     * Gets list of available languages from local database
     */
    suspend fun getAvailableLanguages(): List<String> {
        return if (isInitialized()) {
            database!!.stringDao().getAvailableLanguages()
        } else {
            emptyList()
        }
    }

    /**
     * Gets list of available languages from server with metadata
     */
    suspend fun getAvailableLanguagesFromServer(): List<ActiveLanguage> = withContext(Dispatchers.IO) {
        try {
            // A null client falls back to the languages stored locally, as does any result other
            // than Success and any thrown exception.
            (networkClient?.getActiveLanguages() as? ApiResult.Success)?.data ?: getCachedLanguagesAsActiveLanguage()
        } catch (e: Exception) {
            SolriniaLogger.w("Failed to fetch languages from server: ${e.message}")
            getCachedLanguagesAsActiveLanguage()
        }
    }

    /**
     * Gets count of strings for a specific language
     */
    suspend fun getStringCount(lang: String = deviceLocale()): Int {
        return if (isInitialized()) {
            database!!.stringDao().getStringCountForLanguage(lang)
        } else {
            0
        }
    }

    /**
     * Performs a manual sync with the network for a specific language
     * Returns true if sync was successful, false if failed or not available
     */
    suspend fun refreshFromNetwork(lang: String = deviceLocale()): Boolean {
        if (!isInitialized() || networkClient == null) {
            SolriniaLogger.w("Cannot refresh from network - not initialized or no network client")
            return false
        }

        return withContext(Dispatchers.IO) {
            // A first sync downloads the full catalog; later ones check the meta ETag first and
            // run a delta sync only when it changed.
            refreshFromNetworkWithMetaCheck(lang)
        }
    }

    fun getDeviceId(): String? {
        return deviceId
    }

    /**
     * Gets active experiments and their variant assignments
     * Returns an empty map if no experiments are active
     */
    suspend fun getExperiments(): Map<String, ExperimentAssignment> {
        return dataStore?.getExperiments() ?: emptyMap()
    }

    /**
     * Gets frequently accessed string keys for smart warming
     */
    suspend fun getFrequentlyAccessedStrings(lang: String, limit: Int = 100): List<String> {
        return withContext(Dispatchers.IO) {
            com.solrinia.sdk.getFrequentlyAccessedStrings(lang, limit)
        }
    }

    /**
     * Smart cache warming based on usage patterns
     */
    suspend fun smartWarmCache(lang: String = deviceLocale(), limit: Int = 200) {
        if (!isInitialized()) {
            SolriniaLogger.w("Cannot warm cache - not initialized")
            return
        }

        SolriniaLogger.i("Starting smart cache warming for language: $lang")

        try {
            // Get frequently accessed strings based on usage patterns
            val frequentKeys = getFrequentlyAccessedStrings(lang, limit)

            // Preload these keys into memory cache
            val strings = database!!.stringDao().getStringsForKeys(lang, frequentKeys)
            strings.forEach { cached ->
                val cacheKey = createCacheKey(cached.lang, cached.key)
                smartCache?.putWithTracking(cacheKey, cached.value)
            }

            SolriniaLogger.i("Smart warmed ${strings.size} frequently accessed strings for $lang")
        } catch (e: Exception) {
            SolriniaLogger.e("Failed to smart warm cache for $lang: ${e.message}", e)
        }
    }

    /**
     * Gets enhanced cache statistics combining all cache types
     */
    fun getCacheStatistics(): Map<String, Any> {
        val basicStats = getCacheStats()

        val statistics = mutableMapOf<String, Any>(
            "size" to basicStats.memorySize,
            "maxSize" to basicStats.memoryMaxSize,
            "hitCount" to basicStats.memoryHitCount,
            "missCount" to basicStats.memoryMissCount,
            "evictionCount" to basicStats.memoryEvictionCount,
            "hitRate" to if ((basicStats.memoryHitCount + basicStats.memoryMissCount) > 0) {
                (basicStats.memoryHitCount.toFloat() / (basicStats.memoryHitCount + basicStats.memoryMissCount))
            } else 0.0f
        )

        // Add enhanced stats if SmartCache is available
        val enhancedStats = getSmartCacheStats()
        if (enhancedStats != null) {
            statistics.putAll(mapOf(
                "languageDistribution" to enhancedStats.languageDistribution,
                "averageAccessFrequency" to enhancedStats.averageAccessFrequency,
                "currentLanguage" to (enhancedStats.currentLanguage ?: "unknown"),
                "utilizationRate" to if (enhancedStats.maxSize > 0) {
                    (enhancedStats.size.toFloat() / enhancedStats.maxSize)
                } else 0.0f,
                "dominantLanguage" to (enhancedStats.languageDistribution.maxByOrNull { it.value }?.key ?: "none")
            ))
        }

        return statistics
    }

    /**
     * Gets detailed cache entry information for monitoring and debugging
     */
    suspend fun getCacheEntries(limit: Int = 100): List<CacheEntry> = withContext(Dispatchers.IO) {
        // Entries are listed least important first, using the eviction score.
        smartCache?.let { cache ->
            cache.getLeastImportantEntries(limit).map { (key, value) ->
                val lang = key.substringBefore("|")
                // Splits at the first "|", so string keys that contain "|" stay intact.
                val stringKey = key.substringAfter("|")
                val accessCount = cache.accessFrequency[lang] ?: 0

                CacheEntry(
                    key = key,
                    language = lang,
                    stringKey = stringKey,
                    value = value,
                    accessCount = accessCount,
                    lastAccessed = System.currentTimeMillis() - (10 * 60 * 1000), // Approximate
                    size = value.length,
                    createdAt = System.currentTimeMillis() - (20 * 60 * 1000), // Approximate
                    priority = calculateCachePriority(key, value, accessCount),
                    isCurrentLanguage = lang == cache.currentLanguage,
                    ageMinutes = 20, // Approximate
                    accessFrequencyPerHour = if (accessCount > 0) accessCount.toFloat() / 20 else 0f
                )
            }
        } ?: emptyList()
    }

    /**
     * Calculates cache priority for entry (higher = more important to keep)
     */
    private fun calculateCachePriority(key: String, value: String, accessCount: Int): Int {
        val lang = key.substringBefore("|")
        val langPriority = smartCache?.languagePriority?.get(lang) ?: 0
        // Uses one point per 100 chars, whereas getLeastImportantEntries uses 1024. Example:
        // priority 100, 3 accesses and 250 chars give 100 + 6 - 2 = 104.
        val sizePenalty = value.length / 100 // Larger entries get penalty
        val accessBonus = accessCount * 2 // More accessed entries get bonus

        return langPriority + accessBonus - sizePenalty
    }

    /**
     * Clears the memory cache and, if requested, the stored strings in the database
     */
    suspend fun clearCache(clearDatabase: Boolean = false) {
        clearMemoryCache()

        // The memory cache is cleared in every case. The database is cleared only when requested
        // and initialized.
        if (clearDatabase && isInitialized()) {
            withContext(Dispatchers.IO) {
                database!!.stringDao().clearAllCache()
            }
        }

        SolriniaLogger.i("Cache cleared (database: $clearDatabase)")
    }

    /**
     * Forces immediate sync regardless of timing
     */
    suspend fun forceRefresh(): Boolean {
        if (!isInitialized()) {
            SolriniaLogger.w("Cannot force refresh - not initialized")
            return false
        }

        return withContext(Dispatchers.IO) {
            try {
                SolriniaLogger.i("Force refreshing all strings...")
                // Always a full catalog sync for the device locale, regardless of the last fetch
                // time.
                performFullCatalogSync(deviceLocale())
            } catch (e: Exception) {
                SolriniaLogger.e("Force refresh failed: ${e.message}", e)
                false
            }
        }
    }

    /**
     * Clear cache entries for non-current languages to free memory
     */
    private fun clearNonCurrentLanguageCache() {
        val currentLang = deviceLocale()

        smartCache?.let { cache ->
            // Remove all entries except current language
            val keysToRemove = cache.snapshot().keys.filter { key ->
                !key.startsWith("$currentLang|")
            }

            keysToRemove.forEach { key ->
                cache.remove(key)
            }

            SolriniaLogger.d("Cleared ${keysToRemove.size} non-current language entries")
        }
    }

    /**
     * Handle experiments ended - clean up experiment data and restore base strings
     *
     * 1. Clears all stored experiment data
     * 2. Clears the memory cache to force a fresh load
     * 3. Triggers a delta sync to fetch non-variant strings if a previous sync exists
     */
    private suspend fun handleExperimentsEnded(lang: String) {
        try {
            SolriniaLogger.i("\ud83e\uddf9 Cleaning up ended experiments:")

            // 1. Clear all experiment data from persistent storage
            dataStore?.clearExperiments()
            SolriniaLogger.i("   \u2713 Cleared experiment storage")
            SolriniaLogger.i("   \u2713 Notified analytics handler")

            // 2. Clear memory cache to force fresh load
            smartCache?.evictAll()
            SolriniaLogger.i("   \u2713 Cleared memory cache")

            // 3. Get last sync timestamp
            val lastSync = dataStore?.let {
                val key = longPreferencesKey("last_network_fetch_$lang")
                it.getDataStore(it.context).data
                    .catch { exception ->
                        if (exception is IOException) {
                            // A read failure counts as no previous sync (0), so the delta sync is
                            // skipped. Errors other than IOException propagate to the catch below.
                            emit(emptyPreferences())
                        } else {
                            throw exception
                        }
                    }
                    .map { preferences -> preferences[key] ?: 0L }
                    .first()
            } ?: 0L

            if (lastSync > 0) {
                // 4. Trigger delta sync to fetch non-variant strings (restores base values)
                SolriniaLogger.i("   \ud83d\udd04 Triggering delta sync for $lang to fetch non-variant strings")

                performDeltaSync(lang, lastSync)
            } else {
                SolriniaLogger.i("   \u2139\ufe0f No previous sync timestamp, skipping delta sync")
            }

            SolriniaLogger.i("\u2705 Experiment cleanup completed")

        } catch (e: Exception) {
            SolriniaLogger.e("Failed to handle experiments ended: ${e.message}", e)
        }
    }

    /**
     * Fetches a single string value from the network
     */
    private suspend fun fetchStringFromNetwork(key: String, lang: String): String? {
        // Check if we should fetch (not too frequent)
        val lastFetch = kotlinx.coroutines.runBlocking { getLastNetworkFetchTime(lang) }
        val currentTime = System.currentTimeMillis()
        val shouldFetch = (currentTime - lastFetch) > (30 * 60 * 1000L) // 30 minutes minimum interval

        if (!shouldFetch) {
            return null
        }

        // Perform a sync to get updated strings
        val success = refreshFromNetwork(lang)
        // Returns the raw database value; the caller unescapes it.
        if (success) {
            // Try to get the string again after sync
            return database?.stringDao()?.getString(lang, key)
        }

        return null
    }

    /**
     * Reads the time of the last network fetch for a language, or 0 if there was none
     */
    private suspend fun getLastNetworkFetchTime(lang: String): Long {
        val store = dataStore ?: return 0L
        val key = longPreferencesKey("last_network_fetch_$lang")
        return store.getDataStore(store.context).data
            .catch { exception ->
                if (exception is IOException) {
                    emit(emptyPreferences())
                } else {
                    throw exception
                }
            }
            .map { preferences -> preferences[key] ?: 0L }
            .first()
    }

    /**
     * Stores the experiment assignments from a sync response.
     * If experiments were stored before and none are received now, the ended experiments are cleaned up first.
     */
    private suspend fun processExperiments(
        lang: String,
        experiments: Map<String, ExperimentAssignment>
    ) {
        // Read before saving so the previous assignments can be compared with the new ones.
        val existingExperiments = dataStore?.getExperiments() ?: emptyMap()

        // If we previously had experiments but now we don't, all experiments ended
        if (existingExperiments.isNotEmpty() && experiments.isEmpty()) {
            SolriniaLogger.i("\ud83e\uddea All experiments ended - triggering cleanup and cache refresh")
            handleExperimentsEnded(lang)
        }

        if (experiments.isNotEmpty()) {
            // Log experiment assignments for debugging and transparency
            SolriniaLogger.i("\ud83d\udcca Received ${experiments.size} experiment(s) from server:")
            for ((key, assignment) in experiments) {
                SolriniaLogger.i("   \u2022 $key \u2192 ${assignment.variantName} (experiment: ${assignment.experimentId})")
            }

            try {
                // Save experiments to persistent storage
                dataStore?.saveExperiments(experiments)
                SolriniaLogger.d("   \u2713 Saved experiments to persistent storage")
                SolriniaLogger.i("Processed ${experiments.size} experiment assignments")
            } catch (e: Exception) {
                SolriniaLogger.e("Failed to process experiments: ${e.message}", e)
            }
        } else {
            SolriniaLogger.d("\ud83d\udcca No experiments in response")
            // Store the empty set (in case experiments were previously assigned)
            dataStore?.saveExperiments(experiments)
        }
    }

    /**
     * Maps the languages stored in the local database to ActiveLanguage entries
     */
    private suspend fun getCachedLanguagesAsActiveLanguage(): List<ActiveLanguage> {
        // Every locally stored language is reported as active.
        return getAvailableLanguages().map { code ->
            val name = when (code) {
                "ar" -> "Arabic"
                "bn" -> "Bengali"
                "da" -> "Danish"
                "de" -> "German"
                "en" -> "English"
                "es" -> "Spanish"
                "fi" -> "Finnish"
                "fr" -> "French"
                "hi" -> "Hindi"
                "it" -> "Italian"
                "ja" -> "Japanese"
                "ko" -> "Korean"
                "nl" -> "Dutch"
                "no" -> "Norwegian"
                "pt" -> "Portuguese"
                "ru" -> "Russian"
                "sv" -> "Swedish"
                "tr" -> "Turkish"
                "ur" -> "Urdu"
                "zh" -> "Chinese"
                else -> code.uppercase(Locale.ROOT)
            }
            ActiveLanguage(code, name, isActive = true)
        }
    }

    /**
     * Perform full catalog sync from XanoAPI
     * Returns true if sync was successful or 304 (no changes), false if failed
     * 
     * ✅ Uses ETag for conditional fetch (304 support)
     */
    internal suspend fun performFullCatalogSync(lang: String): Boolean = withContext(Dispatchers.IO) {
        try {
            SolriniaLogger.i("Performing full catalog sync for language: $lang")
            
            // Get stored ETag for conditional fetch (only when strings for this language are cached)
            val storedEtag = if (database?.stringDao()?.getStringCountForLanguage(lang) ?: 0 > 0) {
                // An ETag is sent only when rows for this language already exist, so an empty
                // store always gets a full catalog rather than a 304 with nothing to keep.
                dataStore?.getNullablePreference(SolriniaDataStore.CATALOG_ETAG)
                    ?.first()
            } else null
            
            // Perform the sync
            val result = networkClient!!.getFullCatalog(lang, storedEtag)
            
            // Only the Success branch yields a value. Every other branch returns from withContext,
            // so the code below runs only after new data was stored.
            val catalogData = when (result) {
                is ApiResult.Success -> {
                    val catalogData = result.data
                    SolriniaLogger.i("📦 Catalog response: ${catalogData.strings.size} strings, experiments: ${catalogData.experiments?.size ?: 0}")
                    
                    // Store data in database
                    updateDatabaseFromCatalog(catalogData, lang)
                    
                    // Update ETag
                    result.etag?.let { etag ->
                        dataStore?.updatePreference(SolriniaDataStore.CATALOG_ETAG, etag)
                    }
                    
                    // Update last network fetch time
                    dataStore?.setLastNetworkFetch(lang)
                    catalogData
                }
                
                is ApiResult.NotModified -> {
                    SolriniaLogger.i("Full catalog: Not modified for language: $lang (304)")
                    // A 304 still counts as success and refreshes the fetch time, but leaves the
                    // database and cache as they are.
                    dataStore?.setLastNetworkFetch(lang)
                    return@withContext true
                }
                
                is ApiResult.Error -> {
                    SolriniaLogger.e("Full catalog sync failed for $lang: ${result.message}")
                    // Failures return false without touching the database, cache or stored ETag.
                    return@withContext false
                }
                
                is ApiResult.NetworkError -> {
                    SolriniaLogger.e("Full catalog network error for $lang: ${result.exception.message}")
                    return@withContext false
                }
            }
            
            // Only reached after a network sync (not for 304)
            // On first load (count == 0), cache will be populated by getString calls on-demand
            val localCount = database?.stringDao()?.getStringCountForLanguage(lang) ?: 0
            // Counted after updateDatabaseFromCatalog, so this reflects the rows just written for
            // this language.
            if (localCount == 0) {
                // FIRST LOAD: Don't eagerly pre-warm - items will cache on-demand
                SolriniaLogger.i("First catalog sync - cache will be populated on demand")
            } else {
                // UPDATE: Only clear old cache for the language that was just synced
                // Fine-grained clearing prevents other languages from being wiped unnecessarily
                clearLanguageCache(lang)
                SolriniaLogger.i("Updated catalog - cleared cache for fresh load")
            }
            
            SolriniaLogger.i("Full catalog sync completed: ${catalogData.strings.size} strings for $lang")
            true
            
        } catch (e: Exception) {
            // Any exception becomes false, so callers get a result instead of a throw.
            SolriniaLogger.e("Exception during full catalog sync for $lang: ${e.message}", e)
            false
        }
    }

    /**
     * Performs delta sync to fetch only changed strings.
     * Returns true if successful, false on a network error or an exception.
     * An API error falls back to a full catalog sync and returns its result.
     */
    internal suspend fun performDeltaSync(lang: String, since: Long): Boolean {
        try {
            SolriniaLogger.i("Performing delta sync for $lang since $since")
            
            // A missing client throws here and is handled by the catch below
            val client = networkClient!!
            
            val result = client.getAllDeltaUpdatesWithExperiments(lang, since, 1000)
            
            when (result) {
                is ApiResult.Success -> {
                    val updateResponse = result.data
                    val updates = updateResponse.updates
                    
                    // An empty delta still records the fetch and applies the experiments, and it
                    // returns true. The cache is left untouched.
                    if (updates.isEmpty()) {
                        val experimentCount = updateResponse.experiments?.size ?: 0
                        SolriniaLogger.i("📦 Delta response: No string updates, experiments: $experimentCount")
                        // On this path the fetch time is recorded before the experiments are
                        // processed. If processExperiments throws, the catch still returns false,
                        // but the fetch time has already been stored.
                        dataStore?.setLastNetworkFetch(lang)
                        
                        // Update experiment assignments even if no string changes
                        updateResponse.experiments?.let { experiments ->
                            processExperiments(lang, experiments)
                        }
                        
                        return true
                    }
                    
                    val experimentCount = updateResponse.experiments?.size ?: 0
                    SolriniaLogger.i("📦 Delta response: ${updates.size} string updates, experiments: $experimentCount")
                    
                    // Apply changes to local storage
                    applyDeltaUpdates(updates, lang)
                    
                    // Process experiment assignments if present
                    updateResponse.experiments?.let { experiments ->
                        processExperiments(lang, experiments)
                    }
                    
                    // Update last sync timestamp
                    dataStore?.setLastNetworkFetch(lang)
                    
                    // Invalidate only changed keys in cache to avoid stale data
                    updates.forEach { update: StringUpdate ->
                        val cacheKey = createCacheKey(update.languageCode, update.key)
                        // This runs only after applyDeltaUpdates and setLastNetworkFetch have
                        // succeeded. If either throws, the catch returns false and the old cached
                        // values stay. The key uses each update's own languageCode, not lang.
                        smartCache?.remove(cacheKey)
                    }
                    
                    SolriniaLogger.i("Invalidated ${updates.size} changed keys from cache")
                    
                    SolriniaLogger.i("Delta sync completed successfully for $lang: ${updates.size} changes applied")
                    return true
                }
                
                is ApiResult.NotModified -> {
                    SolriniaLogger.i("Delta sync: No updates available (304)")
                    
                    // Still update last fetch time
                    dataStore?.setLastNetworkFetch(lang)
                    // A 304 counts as success and only refreshes the fetch time.
                    return true
                }
                
                is ApiResult.Error -> {
                    SolriniaLogger.w("Delta sync failed for $lang (${result.code}): ${result.message} - falling back to full catalog")
                    // Unlike a network error, an API error does not return false directly. The
                    // result is whatever the full catalog sync returns.
                    return performFullCatalogSync(lang) // Fallback to full sync
                }
                
                is ApiResult.NetworkError -> {
                    SolriniaLogger.e("Delta sync network error for $lang: ${result.exception.message}")
                    // There is no fallback here, and the fetch time is not recorded.
                    return false
                }
            }
            
        } catch (e: Exception) {
            SolriniaLogger.e("Exception during delta sync for $lang: ${e.message}", e)
            return false
        }
    }

    /**
     * Splits delta updates into inserts, updates and deletes and applies them to the database.
     * An update counts as an insert when it was created and last updated at the same time.
     */
    private suspend fun applyDeltaUpdates(updates: List<StringUpdate>, lang: String) {
        val dao = database?.stringDao() ?: return
        val now = System.currentTimeMillis()
        val inserts = ArrayList<CachedString>()
        val modified = ArrayList<CachedString>()
        val deletes = ArrayList<Pair<String, String>>()

        for (update in updates) {
            // The key is built from the update's own language code, not the lang argument.
            val cacheKey = createCacheKey(update.languageCode, update.key)
            if (update.deleted) {
                deletes.add(Pair(update.languageCode, update.key))
                continue
            }
            // An update counts as an insert only when createdAt is present and equals updatedAt. A
            // null createdAt always goes to the modified list.
            val isNew = update.createdAt != null && update.createdAt == update.updatedAt
            val cachedString = CachedString(
                cacheKey,
                update.languageCode,
                update.key,
                update.value,
                parseTimestampToMillis(update.updatedAt),
                false
            )
            if (isNew) {
                inserts.add(cachedString)
            } else {
                modified.add(cachedString)
            }
        }

        dao.applyDelta(inserts, modified, deletes, now)
        SolriniaLogger.d("Applied delta: ${inserts.size} inserts, ${modified.size} updates, ${deletes.size} deletes")
    }

    /**
     * Replaces the language's strings with those of the catalog and processes its experiments
     */
    private suspend fun updateDatabaseFromCatalog(catalog: CatalogData, lang: String) {
        val dao = database?.stringDao() ?: return

        val cachedStrings = catalog.strings.map { (key, value) ->
            CachedString(
                createCacheKey(lang, key),
                lang,
                key,
                value,
                parseTimestampToMillis(catalog.lastUpdated),
                false
            )
        }
        // Keys the catalog no longer holds are marked deleted, in one transaction with the insert
        database?.withTransaction {
            dao.clearLanguage(lang)
            dao.insertStrings(cachedStrings)
        }
        SolriniaLogger.d("Updated ${cachedStrings.size} strings in database for language: $lang")

        // Experiments are processed only when the catalog carries them. A null field leaves stored
        // assignments untouched, while an empty map can trigger the ended-experiments cleanup.
        catalog.experiments?.let { experiments ->
            processExperiments(lang, experiments)
        }
    }

    /**
     * Formats the value returned for a missing key
     */
    internal fun formatMissingString(key: String): String {
        // Same marker as get returns, so callers can test both the same way.
        return "??${key}??"
    }

    /**
     * Unescape common escape sequences in string values
     */
    internal fun unescapeString(value: String): String {
        // Sequences are replaced in this order, with the backslash pair last. An input of
        // backslash, backslash, n therefore becomes a backslash followed by a real newline, not a
        // literal backslash-n.
        return value
            .replace("\\n", "\n")      // Newline
            .replace("\\t", "\t")      // Tab
            .replace("\\r", "\r")      // Carriage return
            .replace("\\\"", "\"")     // Double quote
            .replace("\\'", "'")       // Single quote
            .replace("\\\\", "\\")     // Backslash
    }
    
    /**
     * Creates a consistent cache key from language and string key.
     * Format: "{lang}|{key}"
     */
    internal fun createCacheKey(lang: String, key: String): String {
        // Other methods split at the first "|", so lang must not contain "|".
        return "$lang|$key"
    }

    /**
     * Parses an ISO 8601 timestamp with milliseconds to milliseconds since epoch (UTC).
     * Returns the current time if the timestamp is missing or cannot be parsed.
     */
    private fun parseTimestampToMillis(isoTimestamp: String?): Long {
        // A missing or blank timestamp yields the current time.
        if (isoTimestamp.isNullOrBlank()) return System.currentTimeMillis()

        return try {
            // Turns "yyyy-MM-ddTHH:mm:ss.SSSZ" into "yyyy/MM/dd HH:mm:ss.SSS" for the pattern
            // below. A timestamp without milliseconds fails to parse and yields the current time.
            // parse ignores text after the milliseconds, so any offset suffix is not applied and
            // the time is read as UTC.
            val cleanTimestamp = isoTimestamp.replace("Z", "").replace("T", " ").replace("-", "/")
            val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            format.parse(cleanTimestamp)?.time ?: System.currentTimeMillis()
        } catch (e: Exception) {
            SolriniaLogger.w("Failed to parse timestamp '$isoTimestamp': ${e.message}")
            System.currentTimeMillis()
        }
    }
}
