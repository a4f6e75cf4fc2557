/*
 * Tests StringProvider's network sync against a StringApiStubServer. Each test points the
 * manifest's api_url at the stub and autoInitializes the SDK with a device id. It then calls
 * refreshFromNetwork or forceRefresh and checks the strings read back, the smartCache and the
 * request paths the stub recorded. Recorded paths include their query string, so they are matched
 * by prefix or cut at "?". The cases cover catalog download, meta checks, deltas, error fallbacks,
 * experiments, token checks and the URL rules of createApiInstance.
 */
package com.solrinia.sdk

import com.solrinia.sdk.models.ApiResult
import com.solrinia.stubs.StringApiStubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private lateinit var server: StringApiStubServer

    @Before
    fun setUp() {
        // The stub is started first because pointManifestAt writes its baseUrl into the manifest.
        server = StringApiStubServer().start()
        TestSdk.reset()
        TestSdk.pointManifestAt(server)
    }

    @After
    fun tearDown() = server.stop()

    /** autoInitialize against the stub named by the manifest */
    private fun autoInit(deviceId: String = "device-abcdef-123456") {
        // Asserting the Boolean stops a test at once when auto-initialization from the manifest
        // did not succeed.
        assertTrue(SolriniaExtensions.autoInitialize(TestSdk.context, providedDeviceId = deviceId))
    }

    /**
     * Counts full-catalog calls; the prefix match ignores any query parameters.
     */
    private fun catalogRequests() = server.requests.count { it.startsWith("strings-v2/catalog") }

    @Test
    fun refreshDownloadsCatalogThenChecksMeta() = runBlocking {
        autoInit()
        assertTrue(StringProvider.refreshFromNetwork("en"))
        assertEquals("Welcome to Solrinia", StringProvider.get("welcome_title", "en"))
        assertEquals("Strings from the catalog\nof the stub server", StringProvider.get("welcome_body", "en"))
        // The first refresh downloads the full catalog exactly once.
        assertEquals(1, catalogRequests())

        // Second refresh: meta changed from unknown, so a delta runs; the third sees meta 304
        assertTrue(StringProvider.refreshFromNetwork("en"))
        // Snapshot of the request count: everything recorded after it belongs to the third
        // refresh, which must send nothing but a meta request.
        val before = server.requests.size
        assertTrue(StringProvider.refreshFromNetwork("en"))
        // substringBefore("?") strips the query, so only the path is compared.
        assertEquals(listOf("strings-v2/meta"), server.requests.drop(before).map { it.substringBefore("?") })
        assertEquals(1, catalogRequests())
    }

    @Test
    fun deltaAppliesInsertUpdateDeleteAndDropsThoseKeysFromMemory() = runBlocking {
        autoInit()
        assertTrue(StringProvider.refreshFromNetwork("en"))
        // Reading these three keys puts them in the smartCache, so the delta's effect on memory
        // can be checked afterwards.
        StringProvider.get("welcome_title", "en")
        StringProvider.get("button_start", "en")
        StringProvider.get("welcome_body", "en")
        // The short pause makes the stub's edits below happen after the refresh just done.
        Thread.sleep(5)
        server.putString("en", "new_key", "Brand new")
        server.putString("en", "welcome_title", "Welcome back")
        server.deleteString("en", "button_start")

        assertTrue(StringProvider.refreshFromNetwork("en"))
        // The fourth refresh used the updates endpoint, not the catalog.
        assertTrue(server.requests.last().startsWith("strings-v2/updates"))
        assertEquals("Brand new", StringProvider.get("new_key", "en"))
        assertEquals("Welcome back", StringProvider.get("welcome_title", "en"))
        // The deleted key is gone from the database and from memory, so it reads as missing.
        assertEquals("??button_start??", StringProvider.get("button_start", "en"))
        // An unchanged key stays cached in memory
        assertTrue(StringProvider.smartCache!!.snapshot().containsKey("en|welcome_body"))
    }

    @Test
    fun repeatedCatalogCallGets304AndKeepsStrings() = runBlocking {
        autoInit()
        // forceRefresh requests the full catalog on every call, so two calls make two catalog
        // requests.
        assertTrue(StringProvider.forceRefresh())
        assertTrue(StringProvider.forceRefresh())
        assertEquals(2, catalogRequests())
        // Three strings remain after the second call, so a 304 answer leaves the stored strings in
        // place.
        assertEquals(3, StringProvider.getStringCount("en"))
        // The stored ETag went out and matched
        val client = StringProvider.networkClient!!
        // A catalog request without an ETag returns the current ETag, and sending it back gets
        // NotModified.
        val etag = (client.getFullCatalog("en", null) as ApiResult.Success).etag
        assertTrue(client.getFullCatalog("en", etag) is ApiResult.NotModified)
    }

    @Test
    fun fullCatalogSyncDropsStringsTheServerDeleted() = runBlocking {
        autoInit()
        assertTrue(StringProvider.refreshFromNetwork("en"))
        assertEquals("Start", StringProvider.get("button_start", "en"))
        server.deleteString("en", "button_start")
        // After a full catalog sync, a key the server no longer lists is removed locally, and the
        // count drops from 3 to 2.
        assertTrue(StringProvider.forceRefresh())
        assertEquals("??button_start??", StringProvider.get("button_start", "en"))
        assertEquals(2, StringProvider.getStringCount("en"))
    }

    @Test
    fun failedDeltaIsFetchedAgainOnTheNextRefresh() = runBlocking {
        autoInit()
        assertTrue(StringProvider.refreshFromNetwork("en"))
        Thread.sleep(5)
        server.putString("en", "welcome_title", "Welcome back")
        // Both the updates and the catalog endpoints fail, so no fallback can save this refresh
        // and it returns false.
        server.failures["strings-v2/updates"] = 500
        server.failures["strings-v2/catalog"] = 500
        assertFalse(StringProvider.refreshFromNetwork("en"))
        server.failures.clear()
        // Once the failures are cleared, the edit made before the failed refresh is still fetched.
        assertTrue(StringProvider.refreshFromNetwork("en"))
        assertEquals("Welcome back", StringProvider.get("welcome_title", "en"))
    }

    @Test
    fun metaServerErrorFallsBackToFullCatalog() = runBlocking {
        autoInit()
        assertTrue(StringProvider.refreshFromNetwork("en"))
        // A 500 on meta makes the refresh fall back to the full catalog, which is the second
        // catalog request.
        server.failures["strings-v2/meta"] = 500
        server.putString("en", "welcome_title", "Changed")
        assertTrue(StringProvider.refreshFromNetwork("en"))
        assertEquals(2, catalogRequests())
        assertEquals("Changed", StringProvider.get("welcome_title", "en"))
    }

    @Test
    fun networkErrorReturnsFalse() = runBlocking {
        autoInit()
        server.stop()
        // With the stub stopped, the refresh returns false, and the client reports NetworkError
        // rather than an Error with a code.
        assertFalse(StringProvider.refreshFromNetwork("en"))
        assertTrue(StringProvider.networkClient!!.checkMeta("en", null) is ApiResult.NetworkError)
    }

    @Test
    fun getFetchesLanguageNeverFetchedAndLanguagesComeFromServerOrLocally() = runBlocking {
        autoInit()
        // With the third argument true, get for a language never fetched loads that language's
        // catalog from the stub before it answers.
        assertEquals("Bienvenue sur Solrinia", StringProvider.get("welcome_title", "fr", true))
        assertEquals(listOf("en", "fr"), StringProvider.getAvailableLanguagesFromServer().map { it.code })
        server.failures["languages"] = 503
        // When the languages endpoint fails, only fr is listed: it is the one language fetched in
        // this test.
        assertEquals(listOf("fr"), StringProvider.getAvailableLanguagesFromServer().map { it.code })
    }

    @Test
    fun initializeFromManifestBlocksOnFirstSync() = runBlocking {
        // initialize reads the manifest itself and returns only after the first sync, so the count
        // is 3 right afterwards.
        StringProvider.initialize(TestSdk.context)
        assertTrue(StringProvider.isInitialized())
        assertTrue(StringProvider.isNetworkConfigured())
        // No default locale in the manifest: the device language is synced
        assertEquals(3, StringProvider.getStringCount("en"))
        assertNotNull(StringProvider.getDeviceId())
    }

    @Test
    fun experimentsAreStoredThenEndedWithCleanup() = runBlocking {
        autoInit("device-abcdef-123456")
        assertTrue(StringProvider.refreshFromNetwork("en"))
        // The stub assigns this device to the welcome_copy experiment during the refresh.
        val assignment = StringProvider.getExperiments()["welcome_copy"]
        assertNotNull(assignment)
        assertEquals("exp-101", assignment!!.experimentId)
        // The same device gets the same variant
        assertTrue(StringProvider.refreshFromNetwork("en").also { })
        assertEquals(assignment, StringProvider.getExperiments()["welcome_copy"])

        // Clearing the stub's experiments ends the assignment. The next refresh must empty both
        // getExperiments and the whole smartCache, including welcome_body, which is read just
        // before it.
        server.data.experiments.clear()
        Thread.sleep(5)
        server.putString("en", "welcome_title", "Plain welcome")
        StringProvider.get("welcome_body", "en")
        assertTrue(StringProvider.refreshFromNetwork("en"))
        assertTrue(StringProvider.getExperiments().isEmpty())
        assertEquals(0, StringProvider.smartCache!!.size())
        assertEquals("Plain welcome", StringProvider.get("welcome_title", "en"))
    }

    @Test
    fun requestsCarryTokenAndDeviceId() = runBlocking {
        autoInit()
        assertTrue(StringProvider.refreshFromNetwork("en"))
        // The stub assigns experiments only to requests that name a device
        assertTrue(StringProvider.getExperiments().isNotEmpty())
        // A client without the project's token is refused
        val stranger = com.solrinia.sdk.api.StringSyncV2Client(server.baseUrl, "wrong-token")
        // The stub checks the token on every request and answers 401 for a token that doesn't
        // match.
        assertEquals(401, (stranger.getFullCatalog("en", null) as ApiResult.Error).code)
    }

    @Test
    fun createApiInstanceRefusesHttpAndForeignHosts() {
        // Plain http is refused even on localhost, and an https URL on another host is refused as
        // well, both with IllegalArgumentException.
        for (url in listOf("http://localhost:8080/api/", "https://example.org/api/")) {
            val error = runCatching { SolriniaExtensions.createApiInstance(url, "t") }.exceptionOrNull()
            assertTrue(error is IllegalArgumentException)
        }
        // The stub's own baseUrl is accepted.
        assertNull(runCatching { SolriniaExtensions.createApiInstance(server.baseUrl, "t") }.exceptionOrNull())
    }
}
