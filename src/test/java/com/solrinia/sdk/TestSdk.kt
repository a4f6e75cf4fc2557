package com.solrinia.sdk

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.solrinia.sdk.database.CachedString
import com.solrinia.sdk.database.SolriniaDatabase
import com.solrinia.sdk.datastore.SolriniaDataStore
import com.solrinia.stubs.StringApiStubServer
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * Test helpers: the SDK's singletons outlive a test in Robolectric's sandbox, so each test starts
 * from a reset SDK on its own fresh app data.
 */
object TestSdk {
    val context: Context get() = RuntimeEnvironment.getApplication()

    fun reset() {
        // A background job of the last test (a preload that setLocale starts) may be opening the
        // database. Room's close() deadlocks with a first open, so the open is finished here first.
        runCatching { StringProvider.database?.openHelper?.writableDatabase }
        SolriniaDatabase.clearInstance()
        setStatic(SolriniaDataStore::class.java, "INSTANCE", null)
        for (name in listOf("appContext", "database", "dataStore", "smartCache", "networkClient",
                "cachedDeviceLocale", "deviceId", "configuration")) {
            setStatic(StringProvider::class.java, name, null)
        }
        (getStatic(StringProvider::class.java, "isInitialized") as java.util.concurrent.atomic.AtomicBoolean).set(false)
        setStatic(SolriniaExtensions::class.java, "autoInitialized", false)
    }

    /** Resets the SDK and initializes it offline (no API) */
    fun initOffline(deviceId: String? = "test-device-0001") {
        reset()
        StringProvider.initialize(context, cacheSize = 100, providedDeviceId = deviceId)
    }

    fun store(lang: String, key: String, value: String) = runBlocking {
        StringProvider.database!!.stringDao().insertString(CachedString.create(lang, key, value))
    }

    /** Points the manifest's com.solrinia.api_url at the stub server */
    fun pointManifestAt(server: StringApiStubServer) {
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
            .applicationInfo!!.metaData.putString("com.solrinia.api_url", server.baseUrl)
    }

    /** Runs the main looper until the condition holds */
    fun waitFor(timeoutMs: Long = 5000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met within $timeoutMs ms")
            Thread.sleep(10)
        }
    }

    private fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }
    private fun getStatic(type: Class<*>, name: String): Any? = field(type, name).get(null)
    private fun setStatic(type: Class<*>, name: String, value: Any?) = field(type, name).set(null, value)
}
