package com.solrinia.sdk

import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.gson.GsonBuilder
import com.solrinia.sdk.analytics.SolriniaAnalyticsHandler
import com.solrinia.sdk.api.AuthInterceptor
import com.solrinia.sdk.api.SolriniaApi
import com.solrinia.sdk.network.SecurityConfig
import com.solrinia.sdk.utils.SolriniaLogger
import com.solrinia.sdk.views.sbTextView
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Automatic SDK initialization from AndroidManifest.xml metadata.
 *
 * Auto-initialization returns false instead of throwing if it fails.
 */
object SolriniaExtensions {

    private var autoInitialized = false

    /**
     * Automatic initialization function that reads from AndroidManifest.xml configuration
     * and initializes the SDK with the appropriate settings.
     *
     * @param context Application or Activity context
     * @param providedDeviceId Optional device ID
     * @param analyticsHandler Optional analytics tracking callback
     * @return Boolean indicating success/failure of initialization
     */
    fun autoInitialize(
        context: Context,
        providedDeviceId: String? = null,
        analyticsHandler: SolriniaAnalyticsHandler? = null
    ): Boolean {
        // Avoid duplicate initialization
        if (autoInitialized || StringProvider.isInitialized()) {
            // Returns true without re-reading the manifest, so later calls with a different device
            // ID or handler have no effect.
            return true
        }

        return try {
            val config = readManifestConfig(context)

            // Apply certificate pinning configuration
            SecurityConfig.certificatePinningEnabled = config.enableSslPinning
            SolriniaLogger.i("Certificate pinning ${if (config.enableSslPinning) "enabled" else "disabled"}")

            // Create API instance if configuration is available
            val api = if (config.apiUrl.isNotEmpty() && config.apiToken.isNotEmpty()) {
                // `createApiInstance` throws for a non-HTTPS or non-allowlisted URL. The catch
                // below turns that into a false result.
                createApiInstance(config.apiUrl, config.apiToken)
            } else {
                SolriniaLogger.w("API URL or token not configured, running in offline mode")
                null
            }

            // Initialize the SDK
            StringProvider.initialize(
                context = context,
                cacheSize = config.cacheSize,
                api = api,
                providedDeviceId = providedDeviceId,
                analyticsHandler = analyticsHandler
            )

            // Set default locale if specified
            if (config.defaultLocale.isNotEmpty()) {
                // Runs after `initialize`, which must already have set up `StringProvider`.
                StringProvider.setLocale(config.defaultLocale)
            }

            // Set only after every step succeeds, so a failed attempt can be retried.
            autoInitialized = true
            SolriniaLogger.i("Solrinia auto-initialized successfully")
            true

        } catch (e: Exception) {
            SolriniaLogger.e("Auto-initialization failed: ${e.message}", e)
            false
        }
    }

    /**
     * Read configuration from AndroidManifest.xml
     */
    internal fun readManifestConfig(context: Context): Config {
        return try {
            val applicationInfo = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            // Null when the manifest declares no meta-data, in which case every field takes its
            // default.
            val metaData = applicationInfo.metaData

            Config(
                apiUrl = metaData?.getString("com.solrinia.api_url") ?: "https://api.solrinia.com",
                apiToken = metaData?.getString("com.solrinia.api_token") ?: "",
                defaultLocale = metaData?.getString("com.solrinia.default_locale") ?: "",
                cacheSize = metaData?.getInt("com.solrinia.cache_size", 1000) ?: 1000,
                autoReplace = metaData?.getBoolean("com.solrinia.auto_replace", false) ?: false,
                enableSslPinning = metaData?.getBoolean("com.solrinia.enable_ssl_pinning", false) ?: false
            )
        } catch (e: Exception) {
            SolriniaLogger.w("Failed to read manifest config: ${e.message}")
            // Falls back to the same defaults used for absent keys.
            Config() // Return default config
        }
    }

    /**
     * Create API instance with retrofit configuration using secure OkHttpClient
     */
    fun createApiInstance(url: String, apiToken: String): SolriniaApi {
        // Validate URL and enforce HTTPS in production
        val isValidUrl = if (url.startsWith("https://")) {
            // Allow HTTPS URLs
            val domain = try {
                url.split("://")[1].split("/")[0].split(":")[0]
            } catch (e: Exception) {
                SolriniaLogger.e("Failed to extract domain from URL: $url", e)
                ""
            }
            // Exact host match, so subdomains of these hosts are rejected. Local hosts still need
            // HTTPS.
            val allowedDomains = listOf("api.solrinia.com", "staging-api.solrinia.com", "localhost", "10.0.2.2")
            val isAllowedDomain = allowedDomains.contains(domain)

            if (!isAllowedDomain) {
                SolriniaLogger.e("Domain not in allowlist: $domain")
            }

            isAllowedDomain
        } else {
            SolriniaLogger.e("HTTPS required for production API endpoints: $url")
            false
        }

        if (!isValidUrl) {
            SolriniaLogger.e("Invalid or insecure API URL: $url")
            throw IllegalArgumentException("Invalid API URL: $url")
        }

        val httpClientBuilder = OkHttpClient.Builder()
            .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
            .writeTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)

        // Certificate pinning (can be disabled via the manifest)
        if (SecurityConfig.certificatePinningEnabled) {
            // Pins apply only to `api.solrinia.com`. Staging and local hosts are not pinned. A
            // connection is accepted if any one listed pin matches.
            val certificatePinner = okhttp3.CertificatePinner.Builder()
                // Backend SSL certificate pins for api.solrinia.com
                .add("api.solrinia.com", "sha256/J666B8DJuuKQW9Kihposm9EhJbb5pSEWQica+8SpenY=")
                .add("api.solrinia.com", "sha256/47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU=")
                .build()
            httpClientBuilder.certificatePinner(certificatePinner)
            SolriniaLogger.i("Certificate pinning enabled for production")
        } else {
            SolriniaLogger.i("Certificate pinning disabled (not enabled in manifest)")
        }

        // Configure TLS with the platform's default trust manager
        try {
            val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            trustManagerFactory.init(null as KeyStore?)
            val trustManagers = trustManagerFactory.trustManagers
            // OkHttp's `sslSocketFactory` needs the `X509TrustManager` that backs the factory, so
            // exactly one such manager is required.
            val x509TrustManager = if (trustManagers.size == 1 && trustManagers[0] is X509TrustManager) {
                trustManagers[0] as X509TrustManager
            } else {
                throw IllegalStateException("Unexpected default trust managers: ${trustManagers.contentToString()}")
            }

            // Create SSL context with the default trust manager
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, arrayOf(x509TrustManager), null)
            httpClientBuilder.sslSocketFactory(sslContext.socketFactory, x509TrustManager)

            SolriniaLogger.d("TLS configuration applied successfully")
        } catch (e: Exception) {
            // Only logged. The client then keeps OkHttp's default TLS setup.
            SolriniaLogger.e("Failed to configure TLS: ${e.message}", e)
        }

        // The device ID is read through a lambda, so it is looked up when each request is made.
        // This matters because `StringProvider.initialize` sets it only after this client is
        // built.
        val httpClient = httpClientBuilder
            .addInterceptor(AuthInterceptor(apiToken) { StringProvider.getDeviceId() })
            .build()

        // Lenient Gson for JSON parsing
        val gson = GsonBuilder()
            .setLenient()
            .serializeNulls()
            .disableHtmlEscaping()
            .create()

        // Add debugging adapter to see what JSON we're actually getting
        val deltaDebugAdapter = object : com.google.gson.JsonDeserializer<com.solrinia.sdk.models.DeltaResponse> {
            override fun deserialize(
                json: com.google.gson.JsonElement,
                typeOfT: java.lang.reflect.Type,
                context: com.google.gson.JsonDeserializationContext
            ): com.solrinia.sdk.models.DeltaResponse {
                SolriniaLogger.i("🔍 Deserializing DeltaResponse - json type: ${json.javaClass.simpleName}")
                if (json.isJsonObject) {
                    SolriniaLogger.i("✅ JSON is object - keys: ${json.asJsonObject.keySet()}")
                } else {
                    SolriniaLogger.e("❌ JSON is NOT object - it's: ${json.javaClass.simpleName}, value: ${json.toString().take(200)}")
                }
                // Parses with the plain `gson`, not `debugGson`. Calling `debugGson` here would
                // land back in this adapter and recurse without end.
                return gson.fromJson(json, com.solrinia.sdk.models.DeltaResponse::class.java)
            }
        }

        // The converter uses this instance, so every `DeltaResponse` passes through the logging
        // adapter above.
        val debugGson = GsonBuilder()
            .setLenient()
            .serializeNulls()
            .disableHtmlEscaping()
            .registerTypeAdapter(com.solrinia.sdk.models.DeltaResponse::class.java, deltaDebugAdapter)
            .create()

        // Retrofit rejects a base URL whose path does not end in "/".
        return Retrofit.Builder()
            .baseUrl(url)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create(debugGson))
            .build()
            .create(SolriniaApi::class.java)
    }

    /**
     * Configuration data class
     */
    internal data class Config(
        val apiUrl: String = "https://api.solrinia.com",
        val apiToken: String = "",
        val defaultLocale: String = "",
        val cacheSize: Int = 1000,
        val autoReplace: Boolean = false,
        val enableSslPinning: Boolean = false
    )
}

/**
 * Extension function to easily set Solrinia text
 * Empty values and values prefixed with "??" fall back to the default value
 * Usage: someTextView.setSolriniaText("css.bgcls.key1")
 */
fun TextView.setSolriniaText(
    key: String,
    language: String? = null,
    defaultValue: String = ""
) {
    // Auto-initialization happens only once. Later calls skip it when the provider is already set
    // up.
    if (!StringProvider.isInitialized()) {
        // Try auto-initialization if not already done
        SolriniaExtensions.autoInitialize(context)
    }

    // A new scope is made on every call and nothing cancels it, so the text is still set if the
    // view has left the screen. Main is needed because text is assigned inside.
    CoroutineScope(Dispatchers.Main).launch {
        try {
            val lang = language ?: StringProvider.deviceLocale()
            // Empty results and results starting with "??" count as missing and show defaultValue
            // instead.
            val resolved = StringProvider.get(key, lang, true).let {
                // If string is empty or starts with "??", use default value
                if (it.isEmpty() || it.startsWith("??")) defaultValue else it
            }
            text = resolved
        } catch (e: Exception) {
            SolriniaLogger.e("Error setting Solrinia text: ${e.message}", e)
            // On any failure the view shows defaultValue, so it is never left with stale text from
            // a failed lookup.
            text = defaultValue
        }
    }
}

/**
 * Extension function to convert existing TextViews to sbTextView
 * Useful for migrating existing layouts
 *
 * @param stringKey The Solrinia key to assign to this view
 * @param language Optional language code
 * @param autoDetect Whether to detect the key from the current text when no key is given
 * @return true if the view was converted or already is an sbTextView
 */
fun TextView.convertToSolrinia(
    stringKey: String? = null,
    language: String? = null,
    autoDetect: Boolean = true
): Boolean {
    // Skip if already an sbTextView
    if (this is sbTextView) return true

    try {
        // Try to detect appropriate key from string resources if autoDetect is enabled
        val key = stringKey ?: if (autoDetect) {
            // "@sb/home.title" yields "home.title" and "@string/home_title" yields "home.title".
            // Text with neither pattern leaves the view unconverted.
            detectStringKeyFromText(this.text?.toString())
        } else null

        // Only convert if we have a valid key
        if (key != null) {
            // Get current text to use as default value
            val defaultText = this.text?.toString() ?: ""

            // Create new sbTextView with same properties
            val solriniaView = sbTextView(context).apply {
                // Copy all visual properties
                copyVisualProperties(this, this@convertToSolrinia)

                // Configure with Solrinia
                configure(
                    stringKey = key,
                    language = language,
                    defaultValue = defaultText,
                    preloadCurrentLanguage = true,
                    enableChangeListener = true,
                    enableAutoUpdate = true
                )
            }

            // Replace in parent
            val parent = this.parent as? ViewGroup ?: return false
            // Index and layout params are read before removal so the new view takes the same slot
            // and sizing, keeping sibling order.
            val index = parent.indexOfChild(this)
            val layoutParams = this.layoutParams

            // Remove original and add Solrinia view
            parent.removeViewAt(index)
            solriniaView.layoutParams = layoutParams
            // The new view goes back at the same index, so a parent loop over children still sees
            // the same childCount.
            parent.addView(solriniaView, index)

            // Log conversion
            SolriniaLogger.d("Converted TextView to sbTextView with key: $key")
            return true
        }
    } catch (e: Exception) {
        SolriniaLogger.e("Failed to convert TextView to sbTextView: ${e.message}", e)
    }

    // False means no key was found, the view had no parent, or conversion threw.
    return false
}

/**
 * Detects string keys from TextView text content
 */
private fun detectStringKeyFromText(text: String?): String? {
    if (text.isNullOrEmpty()) return null

    // Try to detect Solrinia style references (@sb/key)
    val solriniaPattern = Regex("@sb/([a-zA-Z0-9_.:]+)")
    // Solrinia references are checked before Android resource names, so the first wins when both
    // appear.
    solriniaPattern.find(text)?.let { match ->
        return match.groupValues[1]
    }

    // Try to detect Android string resources
    val androidResPattern = Regex("@string/([a-zA-Z0-9_]+)")
    androidResPattern.find(text)?.let { match ->
        return match.groupValues[1].replace('_', '.')
    }

    return null
}

/**
 * Helper to copy visual properties from source to target view
 */
private fun copyVisualProperties(target: sbTextView, source: TextView) {
    // The id is copied so findViewById with the old id reaches the new view after replacement.
    target.apply {
        // Text appearance
        textSize = source.textSize / resources.displayMetrics.scaledDensity
        setTextColor(source.currentTextColor)
        typeface = source.typeface

        // Layout
        gravity = source.gravity
        setPadding(
            source.paddingLeft,
            source.paddingTop,
            source.paddingRight,
            source.paddingBottom
        )

        // Other properties
        isAllCaps = source.isAllCaps
        letterSpacing = source.letterSpacing
        setLineSpacing(source.lineSpacingExtra, source.lineSpacingMultiplier)

        // Background
        background = source.background

        // ID
        id = source.id

        // Tag
        if (source.tag != null && target.tag == null) {
            // A tag already present on the new view is kept rather than overwritten.
            tag = source.tag
        }
    }
}

// *************************************** activity *******************************************
fun AppCompatActivity.initializeSolrinia(autoReplace: Boolean = false) {
    SolriniaExtensions.autoInitialize(this)

    if (autoReplace) {
        // Automatically replace TextViews if requested
        val rootView = findViewById<ViewGroup>(android.R.id.content)
        rootView?.convertTextViewsToSolrinia()
    }
}

/**
 * Extension to apply Solrinia to all existing TextViews
 */
fun AppCompatActivity.applySolrinia() {
    val rootView = findViewById<ViewGroup>(android.R.id.content)
    rootView?.let { sbTextView.applyToAll(it) }
}

/**
 * Extension to change the language for all Solrinia views
 */
fun AppCompatActivity.setSolriniaLanguage(language: String) {
    // The global locale is set even when the content root is missing and no view gets updated.
    StringProvider.setLocale(language)
    val rootView = findViewById<ViewGroup>(android.R.id.content)
    rootView?.updateLanguageForAllSolriniaViews(language)
}

/**
 * Deprecated in favor of setSolriniaLanguage()
 */
@Deprecated(
    "Use setSolriniaLanguage for better performance",
    ReplaceWith("setSolriniaLanguage(language)")
)
fun AppCompatActivity.changeLanguage(language: String, callback: ((Boolean) -> Unit)? = null) {
    try {
        setSolriniaLanguage(language)
        // If the callback throws here, the catch runs and calls it again with false.
        callback?.invoke(true)
    } catch (e: Exception) {
        SolriniaLogger.e("Error changing language: ${e.message}", e)
        callback?.invoke(false)
    }
}

/**
 * Main DSL function for Activity
 */
fun AppCompatActivity.solrinia(block: SolriniaActivityScope.() -> Unit) {
    // Auto-initialize if needed
    SolriniaExtensions.autoInitialize(this)

    // Create and run the scope
    val scope = SolriniaActivityScope(this)
    // The block runs synchronously after initialization, on the caller's thread.
    scope.block()
}

/**
 * Extension function to enable Solrinia in an Activity with all features
 */
fun AppCompatActivity.enableSolrinia(
    autoReplace: Boolean = false,
    language: String? = null,
    preloadStrings: Boolean = true
) {
    // Initialize Solrinia
    SolriniaExtensions.autoInitialize(this)

    // Convert existing TextViews if requested
    if (autoReplace) {
        val rootView = findViewById<ViewGroup>(android.R.id.content)
        rootView?.convertTextViewsToSolrinia()
    }

    // Set language (if specified)
    language?.let { setSolriniaLanguage(it) }

    // Preload strings in background if requested
    if (preloadStrings) {
        // Without an explicit language, preloading uses the device locale.
        val lang = language ?: StringProvider.deviceLocale()
        lifecycleScope.launch {
            // This runs in lifecycleScope, so preloading is cancelled when the activity is
            // destroyed.
            StringProvider.preloadLanguage(lang, 500)
        }
    }

    // Apply Solrinia to all sbTextViews
    applySolrinia()
}

// ************************************* fragment ********************************************
/**
 * Extension function for Fragment to initialize Solrinia
 */
fun Fragment.initializeSolrinia(autoReplace: Boolean = false) {
    // Auto-initialize if needed
    SolriniaExtensions.autoInitialize(requireContext())

    // Get the view (if it exists yet)
    val rootView = view

    // The view is null before onCreateView, so an earlier call skips replacement without notice.
    if (autoReplace && rootView != null) {
        // Automatically replace TextViews if requested
        rootView.convertTextViewsToSolrinia()
    }
}

/**
 * Extension to apply Solrinia to all views in a Fragment
 */
fun Fragment.applySolrinia() {
    view?.let { sbTextView.applyToAll(it) }
}

/**
 * Extension to set the language for all Solrinia views in a Fragment
 */
fun Fragment.setSolriniaLanguage(language: String) {
    // Set the global language first
    StringProvider.setLocale(language)

    // Update any views in the fragment
    view?.updateLanguageForAllSolriniaViews(language)
}

/**
 * Deprecated in favor of setSolriniaLanguage
 */
@Deprecated(
    "Use setSolriniaLanguage for better performance",
    ReplaceWith("setSolriniaLanguage(language)")
)
fun Fragment.changeLanguage(language: String, callback: ((Boolean) -> Unit)? = null) {
    try {
        setSolriniaLanguage(language)
        callback?.invoke(true)
    } catch (e: Exception) {
        SolriniaLogger.e("Error changing language in fragment: ${e.message}", e)
        callback?.invoke(false)
    }
}

/**
 * Extension to update text on a TextView by resource ID with a Solrinia key
 */
fun AppCompatActivity.setSolriniaText(viewId: Int, key: String, defaultValue: String = "") {
    val textView = findViewById<TextView>(viewId)
    textView?.let {
        if (it is sbTextView) {
            it.setKey(key, defaultValue)
        } else {
            // Plain TextViews are resolved in the current language. sbTextView keeps its own
            // language.
            it.setSolriniaText(key, defaultValue = defaultValue)
        }
    }
}

/**
 * Extension to update text on a TextView by resource ID within a Fragment
 */
fun Fragment.setSolriniaText(viewId: Int, key: String, defaultValue: String = "") {
    val textView = view?.findViewById<TextView>(viewId)
    textView?.let {
        if (it is sbTextView) {
            it.setKey(key, defaultValue)
        } else {
            // Plain TextViews are resolved in the current language.
            it.setSolriniaText(key, defaultValue = defaultValue)
        }
    }
}

/**
 * Extension to refresh Solrinia data from network
 * The callback receives true if the network refresh was successful
 */
fun AppCompatActivity.refreshSolrinia(callback: ((Boolean) -> Unit)? = null) {
    lifecycleScope.launch {
        try {
            val success = StringProvider.refreshFromNetwork(StringProvider.deviceLocale())
            if (success) {
                // Apply changes to views after successful refresh
                sbTextView.applyToAll(findViewById(android.R.id.content))
                // A callback that throws after true is caught below and called a second time with
                // false.
                callback?.invoke(true)
            } else {
                // Use cached strings
                SolriniaLogger.w("Network refresh failed, using cached strings")
                // Views are reapplied even when the refresh fails, so they show whatever strings
                // are cached.
                sbTextView.applyToAll(findViewById(android.R.id.content))
                callback?.invoke(false)
            }
        } catch (e: Exception) {
            SolriniaLogger.e("Error refreshing Solrinia: ${e.message}", e)
            callback?.invoke(false)
        }
    }
}

// Internal helper to convert all TextViews in a view hierarchy
private fun View.convertTextViewsToSolrinia() {
    when (this) {
        is TextView -> {
            // Skip if already sbTextView
            if (this !is sbTextView) {
                // TextViews without a detectable key are left as plain TextViews.
                convertToSolrinia(autoDetect = true)
            }
        }
        is ViewGroup -> {
            // Process all children recursively
            for (i in 0 until childCount) {
                // Conversion swaps a child in place at index i, so this loop's indices stay valid
                // while it runs.
                getChildAt(i).convertTextViewsToSolrinia()
            }
        }
    }
}

// Internal helper to update language for all sbTextViews in a hierarchy
private fun View.updateLanguageForAllSolriniaViews(language: String) {
    when (this) {
        is sbTextView -> setLanguage(language)
        is ViewGroup -> {
            for (i in 0 until childCount) {
                getChildAt(i).updateLanguageForAllSolriniaViews(language)
            }
        }
    }
}
