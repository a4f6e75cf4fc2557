/*
 * Runs DeltaSyncWorker directly through TestListenableWorkerBuilder against the stub server.
 * Before each test the SDK is auto-initialized from the manifest with a fixed device id. Input
 * data picks the languageCode and the syncType. The tests check the Result kind, its output
 * counts, database rows read through the DAO, and the per-language retry counter in
 * solrinia_prefs.
 */
package com.solrinia.sdk.sync

import android.content.Context
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.solrinia.sdk.SolriniaExtensions
import com.solrinia.sdk.StringProvider
import com.solrinia.sdk.TestSdk
import com.solrinia.sdk.datastore.SolriniaDataStore
import com.solrinia.stubs.StringApiStubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeltaSyncWorkerTest {
    private lateinit var server: StringApiStubServer
    /**
     * Same preferences file that the worker writes its last_sync_ and retry_count_ entries to.
     */
    private val prefs get() = TestSdk.context.getSharedPreferences("solrinia_prefs", Context.MODE_PRIVATE)
    private val dao get() = StringProvider.database!!.stringDao()

    @Before
    fun setUp() {
        server = StringApiStubServer().start()
        TestSdk.reset()
        TestSdk.pointManifestAt(server)
        assertTrue(SolriniaExtensions.autoInitialize(TestSdk.context, providedDeviceId = "worker-device-0001"))
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Calls doWork directly, so no WorkManager scheduling or constraints are involved.
     */
    private fun run(vararg input: Pair<String, Any?>): Result = runBlocking {
        TestListenableWorkerBuilder.from(TestSdk.context, DeltaSyncWorker::class.java)
            .setInputData(workDataOf(*input)).build().doWork()
    }

    @Test
    fun deltaRunAppliesServerChangesAndDropsLanguageFromMemory() = runBlocking {
        assertTrue(StringProvider.refreshFromNetwork("en"))
        StringProvider.get("welcome_body", "en")
        // Marks en as synced now, and the pause keeps the stub's edits below later than that time,
        // so the delta picks them up.
        prefs.edit().putLong("last_sync_en", System.currentTimeMillis()).commit()
        Thread.sleep(5)
        server.putString("en", "new_key", "Brand new")
        server.putString("en", "welcome_title", "Welcome back")
        server.deleteString("en", "button_start")

        val result = run("languageCode" to "en", "syncType" to "delta")
        assertTrue(result is Result.Success)
        // Three changes applied: one insert, one update and one delete.
        assertEquals(3, result.outputData.getInt("changesApplied", -1))
        assertEquals("Brand new", dao.getString("en", "new_key"))
        assertEquals("Welcome back", dao.getString("en", "welcome_title"))
        assertNull(dao.getString("en", "button_start"))
        // No en entry is left in memory, not even welcome_body, which the delta did not change.
        assertTrue(StringProvider.smartCache!!.snapshot().keys.none { it.startsWith("en|") })
    }

    @Test
    fun fullRunReplacesLanguageStrings() = runBlocking {
        // A row that exists only locally must be gone after a full run replaces the language.
        TestSdk.store("fr", "old_local", "Ancien")
        val result = run("languageCode" to "fr", "syncType" to "full")
        assertTrue(result is Result.Success)
        // The stub's fr catalog has two strings, so two strings are loaded.
        assertEquals(2, result.outputData.getInt("stringsLoaded", -1))
        assertEquals("Commencer", dao.getString("fr", "button_start"))
        assertNull(dao.getString("fr", "old_local"))
        // The ETag the worker stored goes out next time and the server answers 304
        assertTrue(run("languageCode" to "fr", "syncType" to "full") is Result.Success)
        assertEquals(2, dao.getStringCountForLanguage("fr"))
    }

    @Test
    fun languageNoLongerListedIsDeletedLocally() = runBlocking {
        val dataStore = SolriniaDataStore.getInstance(TestSdk.context)
        // de is known only locally; the stub's language list has only en and fr.
        dataStore.setKnownLanguages(setOf("en", "fr", "de"))
        TestSdk.store("de", "welcome_title", "Willkommen")
        assertTrue(run("languageCode" to "en", "syncType" to "delta") is Result.Success)
        // A run for en also removes de's rows and drops de from the known languages.
        assertEquals(0, dao.getStringCountForLanguage("de"))
        assertEquals(setOf("en", "fr"), dataStore.getKnownLanguages())
    }

    @Test
    fun missingLanguageAndUnknownSyncTypeFail() {
        // A missing languageCode fails, and so does a syncType the worker doesn't know.
        assertTrue(run("syncType" to "delta") is Result.Failure)
        assertTrue(run("languageCode" to "en", "syncType" to "partial") is Result.Failure)
    }

    @Test
    fun clientErrorFailsServerErrorRetriesThreeTimesThenFails() {
        // Without a syncType the run still hits the updates endpoint. A 404 fails at once and
        // stores no retry counter.
        server.failures["strings-v2/updates"] = 404
        assertTrue(run("languageCode" to "en") is Result.Failure)
        assertFalse(prefs.contains("retry_count_en"))

        server.failures["strings-v2/updates"] = 503
        // A 503 retries, and each attempt raises retry_count_en by one, from 1 to 3.
        for (attempt in 1..3) {
            assertTrue(run("languageCode" to "en") is Result.Retry)
            assertEquals(attempt, prefs.getInt("retry_count_en", 0))
        }
        // The fourth attempt gives up: it reports retryCount 3 and removes the counter.
        val last = run("languageCode" to "en")
        assertTrue(last is Result.Failure)
        assertEquals(3, last.outputData.getInt("retryCount", -1))
        assertFalse(prefs.contains("retry_count_en"))
    }

    @Test
    fun networkErrorRetriesAndCountsPerLanguage() {
        server.stop()
        // A network error retries too, and the counter is kept for fr alone.
        assertTrue(run("languageCode" to "fr", "syncType" to "full") is Result.Retry)
        assertEquals(1, prefs.getInt("retry_count_fr", 0))
        assertFalse(prefs.contains("retry_count_en"))
    }
}
