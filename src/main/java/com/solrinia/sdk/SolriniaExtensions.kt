package com.solrinia.sdk

import android.content.Context
import android.content.pm.PackageManager
import com.google.gson.GsonBuilder
import com.solrinia.sdk.analytics.SolriniaAnalyticsHandler
import com.solrinia.sdk.api.AuthInterceptor
import com.solrinia.sdk.api.SolriniaApi
import com.solrinia.sdk.network.SecurityConfig
import com.solrinia.sdk.utils.SolriniaLogger
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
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
                maxCacheSize = config.cacheSize,
                api = api,
                deviceId = providedDeviceId,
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
    private fun readManifestConfig(context: Context): Config {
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
    private data class Config(
        val apiUrl: String = "https://api.solrinia.com",
        val apiToken: String = "",
        val defaultLocale: String = "",
        val cacheSize: Int = 1000,
        val autoReplace: Boolean = false,
        val enableSslPinning: Boolean = false
    )
}
