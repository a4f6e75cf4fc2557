package com.solrinia.sdk

import android.content.Context
import com.solrinia.sdk.api.StringSyncV2Client
import com.solrinia.sdk.database.SolriniaDatabase
import com.solrinia.sdk.datastore.SolriniaDataStore
import com.solrinia.sdk.utils.SolriniaLogger
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * Main entry point for SolriNia SDK with three-tier lazy loading caching
 * 
 * ARCHITECTURE:
 * 1. Cache Layer: Single collection StateFlow for UI
 * 2. Database Layer: Room database for persistence  
 * 3. Network Layer: API calls with ETag-based sync and immediate DB write
 */
object StringProvider {
    
    
    // Shared network client and data store for full catalog sync
    private var networkClient: StringSyncV2Client? = null
    private var dataStore: SolriniaDataStore? = null
    private var database: SolriniaDatabase? = null
    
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
            
            
            // Initialize components
            database = SolriniaDatabase.getInstance(context)
            dataStore = SolriniaDataStore.getInstance(context)
            
            // Initialize network client for full catalog sync
            networkClient = StringSyncV2Client(
                baseUrl = config.baseApiUrl,
                authToken = config.apiKey
            )
            
            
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
        return java.util.Locale.getDefault().language
    }
    
    /**
     * Perform full catalog sync from XanoAPI
     * Returns true if sync was successful or 304 (no changes), false if failed
     * 
     * ✅ Uses ETag for conditional fetch (304 support)
     */
    private suspend fun performFullCatalogSync(lang: String): Boolean = withContext(Dispatchers.IO) {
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
                is com.solrinia.sdk.models.ApiResult.Success -> {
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
                
                is com.solrinia.sdk.models.ApiResult.NotModified -> {
                    SolriniaLogger.i("Full catalog: Not modified for language: $lang (304)")
                    // A 304 still counts as success and refreshes the fetch time, but leaves the
                    // database and cache as they are.
                    dataStore?.setLastNetworkFetch(lang)
                    return@withContext true
                }
                
                is com.solrinia.sdk.models.ApiResult.Error -> {
                    SolriniaLogger.e("Full catalog sync failed for $lang: ${result.message}")
                    // Failures return false without touching the database, cache or stored ETag.
                    return@withContext false
                }
                
                is com.solrinia.sdk.models.ApiResult.NetworkError -> {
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

}
