/*
 * Runs the SDK against local storage under Robolectric. Each test starts from TestSdk.initOffline
 * with the cached device locale pinned to "en". It then seeds strings with store, drives
 * StringProvider calls and checks the memory cache, DataStore and Room state they leave behind.
 * initialize and setLocale return before their preloads and cleanups finish, so the tests poll for
 * that state with waitFor. Cache keys are read through cache.snapshot() in the "lang|key" form.
 * The later tests cover SharedPreferences migration, the FAQ DAO, IntegrityVerifier and
 * SolriniaLogger.
 */
package com.solrinia.sdk

import android.content.ComponentCallbacks2
import android.content.Context
import androidx.datastore.preferences.core.longPreferencesKey
import com.solrinia.sdk.TestSdk.store
import com.solrinia.sdk.TestSdk.waitFor
import com.solrinia.sdk.database.CachedFAQ
import com.solrinia.sdk.database.MigrationHelper
import com.solrinia.sdk.database.MigrationResult
import com.solrinia.sdk.database.ValidationResult
import com.solrinia.sdk.datastore.SolriniaDataStore
import com.solrinia.sdk.models.ExperimentAssignment
import com.solrinia.sdk.models.FAQ
import com.solrinia.sdk.utils.IntegrityVerifier
import com.solrinia.sdk.utils.SolriniaLogger
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * Robolectric supplies the Context, SharedPreferences and log shadow, so these run as plain JVM
 * tests.
 */
@RunWith(RobolectricTestRunner::class)
class LocalJobsTest {
    /**
     * Both are getters, so each use reads StringProvider again and sees whatever instance the
     * latest initialize left in place.
     */
    private val dataStore get() = StringProvider.dataStore!!
    private val cache get() = StringProvider.smartCache!!

    @Before
    fun setUp() {
        // With deviceId = null the SDK makes its own id, which deviceIdIsStoredOrMadeOnceAndKept
        // then reads back.
        TestSdk.initOffline(deviceId = null)
        // Keeps deviceLocale at "en" whatever the host locale is, so tests that treat "en" as the
        // current language behave the same everywhere.
        StringProvider.cachedDeviceLocale = "en"
    }

    /**
     * Only assignedAt varies between these assignments, so the expiry cleanup test can tell them
     * apart by age alone.
     */
    private fun assignment(key: String, assignedAt: String) = ExperimentAssignment("id-$key", key, "control", assignedAt)

    @Test
    fun languageOverrideIsSavedAndRestoredByInitialize() = runBlocking {
        // The override is written to the DataStore in the background, so the test polls for it
        // before initializing again.
        StringProvider.setLocale("fr")
        waitFor { runBlocking { dataStore.getNullablePreference(SolriniaDataStore.LANGUAGE_OVERRIDE).first() } == "fr" }
        // With the cached locale cleared, initialize must resolve the locale again. The assertions
        // show that it picks the saved override "fr" and sets the smart cache's current language
        // to match.
        StringProvider.cachedDeviceLocale = null
        StringProvider.initialize(TestSdk.context, cacheSize = 100)
        assertEquals("fr", StringProvider.deviceLocale())
        assertEquals("fr", StringProvider.getSmartCacheStats()!!.currentLanguage)
    }

    @Test
    fun accessesAreCountedRankedAndWarmed() = runBlocking {
        // Access counts end up as b 3, a 2 and c 1, so the top two by count are b and then a.
        store("en", "a", "A"); store("en", "b", "B"); store("en", "c", "C")
        repeat(3) { StringProvider.get("b", "en") }
        repeat(2) { StringProvider.get("a", "en") }
        StringProvider.get("c", "en")
        assertEquals(listOf("b", "a"), StringProvider.getFrequentlyAccessedStrings("en", 2))

        // After the memory cache is emptied, warming with a limit of 2 reloads only the two most
        // used keys and leaves c out.
        StringProvider.clearMemoryCache()
        StringProvider.smartWarmCache("en", 2)
        assertEquals(setOf("en|b", "en|a"), cache.snapshot().keys)
        // Checks only that the parameterless form, using the device locale and 0, finishes without
        // throwing.
        StringProvider.smartWarmCacheResume()
    }

    @Test
    fun startupCleanupsDropOldAccessDataAndExpiredExperiments() = runBlocking {
        // Each key gets one recorded access. The last access time of old is then backdated to 1000
        // ms so the startup cleanup treats it as stale.
        dataStore.incrementAccessCount("en|old")
        dataStore.incrementAccessCount("en|recent")
        dataStore.updatePreference(longPreferencesKey("last_access_en|old"), 1_000L)
        val now = Instant.now()
        // expired is 31 days old and current is one hour old. unreadable has a date that does not
        // parse, and the cleanup keeps it.
        dataStore.saveExperiments(mapOf(
            "expired" to assignment("expired", now.minusSeconds(31L * 24 * 3600).toString()),
            "current" to assignment("current", now.minusSeconds(3600).toString()),
            "unreadable" to assignment("unreadable", "soon")))

        // A new initialize launches both cleanups
        StringProvider.initialize(TestSdk.context, cacheSize = 100)
        // Both cleanups run in the background. The wait ends once two experiments remain and old's
        // last access time reads 0 again.
        waitFor { runBlocking { StringProvider.getExperiments().size == 2 && dataStore.getPreference(longPreferencesKey("last_access_en|old"), 0L).first() == 0L } }
        assertEquals(setOf("current", "unreadable"), StringProvider.getExperiments().keys)
        // old counts from 1 again, so its count was reset, while recent kept its 1 and now reaches
        // 2.
        assertEquals(1, dataStore.incrementAccessCount("en|old"))
        assertEquals(2, dataStore.incrementAccessCount("en|recent"))
        // A second cleanup finds nothing left to remove.
        assertEquals(0, dataStore.cleanupExpiredExperiments())
    }

    @Test
    fun deviceIdIsStoredOrMadeOnceAndKept() {
        val generated = StringProvider.getDeviceId()!!
        assertEquals(36, generated.length)
        // A null id keeps the stored id across initialize, while an explicit id replaces it.
        StringProvider.initialize(TestSdk.context, providedDeviceId = null)
        assertEquals(generated, StringProvider.getDeviceId())
        StringProvider.initialize(TestSdk.context, providedDeviceId = "app-device-42")
        assertEquals("app-device-42", StringProvider.getDeviceId())
    }

    @Test
    fun getFlowEmitsCurrentValueThenChangesAndCachesThem() = runBlocking {
        // The stored text holds a backslash followed by t. The flow turns it into a real tab, as
        // ResolvedStringCollector does for each value.
        store("en", "greeting", "Hello\\tthere")
        // Collects on IO so this thread can keep writing. take(2) stops after the current value
        // and one change.
        val values = async(Dispatchers.IO) { StringProvider.getFlow("greeting", "en").take(2).toList() }
        // The first value is cached as it is emitted, so a cache entry shows the collector is
        // running before the update is stored.
        waitFor { cache.get("en|greeting") != null }
        store("en", "greeting", "Hi")
        assertEquals(listOf("Hello\tthere", "Hi"), values.await())
        assertEquals("Hi", cache.get("en|greeting"))
        // A missing key still emits: the null value becomes the placeholder built from the key.
        assertEquals("??absent??", StringProvider.getFlow("absent", "en").first())
    }

    @Test
    fun memoryCacheIsManagedAndMeasured() = runBlocking {
        store("en", "a", "A"); store("en", "b", "B"); store("en", "c", "C"); store("fr", "a", "Á")
        // A limit of 2 loads only en's a and b, while fr with no limit loads its one string.
        StringProvider.preloadLanguage("en", 2)
        StringProvider.preloadLanguage("fr")
        assertEquals(setOf("en|a", "en|b", "fr|a"), cache.snapshot().keys)
        StringProvider.clearLanguageCache("fr")
        assertEquals(setOf("en|a", "en|b"), cache.snapshot().keys)

        // a is a hit and c is a miss that is loaded and cached, which gives a size of 3 and one
        // hit.
        StringProvider.get("a", "en")
        StringProvider.get("c", "en")
        val stats = StringProvider.getCacheStats()
        assertEquals(3, stats.memorySize)
        assertEquals(100, stats.memoryMaxSize)
        assertEquals(1L, stats.memoryHitCount)
        val statistics = StringProvider.getCacheStatistics()
        assertEquals(mapOf("en" to 3), statistics["languageDistribution"])
        assertEquals("en", statistics["dominantLanguage"])
        val entry = StringProvider.getCacheEntries().first { it.key == "en|c" }
        assertEquals("c", entry.stringKey)
        // Both read the database, so fr is still listed there although its memory entries are
        // gone.
        assertEquals(listOf("en", "fr"), StringProvider.getAvailableLanguages())
        assertEquals(3, StringProvider.getStringCount("en"))

        // Per-language invalidation, full invalidation and clearCache each empty memory. Only
        // clearDatabase = true also deletes the stored strings.
        StringProvider.invalidateCache("en")
        assertEquals(0, cache.size())
        StringProvider.get("a", "en")
        StringProvider.invalidateCache()
        assertEquals(0, cache.size())
        StringProvider.get("a", "en")
        StringProvider.clearCache(clearDatabase = true)
        assertEquals(0, cache.size())
        assertEquals(0, StringProvider.getStringCount("en"))
        StringProvider.adjustCacheSizeForMemory()
    }

    @Test
    fun evictionRemovesOtherLanguagesBeforeTheCurrentOne() {
        // Going through de to en makes en current. Evicting 3 then takes every fr entry first.
        StringProvider.setLocale("de")
        StringProvider.setLocale("en")
        for (i in 1..3) {
            cache.putWithTracking("fr|k$i", "v")
            cache.putWithTracking("en|k$i", "v")
        }
        StringProvider.evictLeastImportantEntries(3)
        assertEquals(setOf("en|k1", "en|k2", "en|k3"), cache.snapshot().keys)
    }

    @Test
    fun cacheCountsEachAccessOnceAndMarksTheCurrentLanguage() = runBlocking {
        store("pt", "titulo", "Título"); store("it", "titolo", "Titolo")
        store("sv", "knapp.ok", "OK"); store("sv", "rubrik", "Rubrik")
        // setLocale preloads in the background; waited for, so no query outlives the test
        StringProvider.setLocale("pt")
        waitFor { cache.snapshot().containsKey("pt|titulo") }
        // titulo is a hit on the preloaded entry. botao is absent, but it is still cached, so
        // misses also take a place in memory.
        StringProvider.get("titulo", "pt"); StringProvider.get("botao", "pt")
        StringProvider.setLocale("it")
        waitFor { cache.snapshot().containsKey("it|titolo") }
        repeat(3) { StringProvider.get("knapp.ok", "sv") }
        StringProvider.get("rubrik", "sv"); StringProvider.get("saknas", "sv")
        val entries = StringProvider.getCacheEntries()
        // One count per put or hit: three puts and two hits in sv
        assertEquals(setOf(5), entries.filter { it.language == "sv" }.map { it.accessCount }.toSet())
        // Only entries of the last language set, it, are flagged current, and pt loses the flag
        // after the switch.
        assertEquals(mapOf("pt" to false, "it" to true, "sv" to false), entries.associate { it.language to it.isCurrentLanguage })
    }

    @Test
    fun afterALanguageChangeThePreviousLanguageIsEvictedFirst() = runBlocking {
        for (i in 1..4) { store("pt", "k$i", "pt$i"); store("de", "k$i", "de$i") }
        StringProvider.setLocale("pt")
        waitFor { cache.size() == 4 }
        // pt entries get three extra hits each, yet evicting 4 still drops all of them. The
        // language just left goes before the current one whatever its access count.
        repeat(3) { for (i in 1..4) StringProvider.get("k$i", "pt") }
        StringProvider.setLocale("de")
        waitFor { cache.size() == 8 }
        for (i in 1..4) StringProvider.get("k$i", "de")
        StringProvider.evictLeastImportantEntries(4)
        assertEquals((1..4).map { "de|k$it" }.toSet(), cache.snapshot().keys)
    }

    @Test
    fun memoryPressureLevelsTrimAsTheyName() {
        StringProvider.setLocale("de")
        StringProvider.setLocale("en")
        // Each level starts from 8 entries, four in en and four in fr.
        val expected = mapOf(
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE to 6,   // 25 % of 8 evicted
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW to 4,        // 50 %
            ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN to 6,          // 30 %, rounded down
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL to 4,   // other languages cleared
            ComponentCallbacks2.TRIM_MEMORY_BACKGROUND to 4,
            ComponentCallbacks2.TRIM_MEMORY_MODERATE to 4,
            ComponentCallbacks2.TRIM_MEMORY_COMPLETE to 4)
        for ((level, left) in expected) {
            StringProvider.clearMemoryCache()
            for (i in 1..4) {
                cache.putWithTracking("en|k$i", "v")
                cache.putWithTracking("fr|k$i", "v")
            }
            StringProvider.handleMemoryPressure(level)
            assertEquals("level $level", left, cache.size())
            // Every level leaves all four en entries, so trimming always takes other languages
            // first.
            assertTrue("level $level", cache.snapshot().keys.count { it.startsWith("en|") } == minOf(4, left))
        }
    }

    @Test
    fun sharedPreferencesStringsMigrateIntoRoom() = runBlocking {
        val prefs = TestSdk.context.getSharedPreferences("solrinia_prefs", Context.MODE_PRIVATE)
        // Only the key with a language and a colon-separated key migrates. The success result
        // carries the stored timestamp.
        prefs.edit().putString("cached_string_en:home.title", "Home").putString("cached_string_no_colon", "x")
            .putString("lang_current", "en").putLong("last_update_timestamp", 1234L).commit()
        val helper = MigrationHelper(TestSdk.context, StringProvider.database!!)
        assertFalse(helper.isMigrationCompleted())
        assertEquals(MigrationResult.Success(1, 1234L), helper.migrateCachedStrings())
        assertTrue(helper.isMigrationCompleted())
        assertEquals("Home", StringProvider.get("home.title", "en"))
        // Cleanup leaves only the completion flag and the timestamp in the preferences.
        assertTrue(helper.cleanupOldData())
        assertEquals(setOf("migration_v2_completed", "last_update_timestamp"), prefs.all.keys)
        assertEquals(ValidationResult.Success(1, 1, listOf("en")), helper.validateMigration())
        assertEquals(listOf("en"), helper.getAvailableLanguagesFromCache())
    }

    @Test
    fun faqCacheStoresReadsAppliesDeltasAndPurges() = runBlocking {
        val dao = StringProvider.database!!.faqDao()
        // Builds an FAQ with fixed timestamps and a null appId.
        fun faq(id: Int, tag: String, subTags: List<String>) = FAQ(id, "Q$id", "A$id", tag, subTags, "en", null, "2026-01-05T09:00:00.000Z", "2026-01-06T09:00:00.000Z")
        val refunds = CachedFAQ.fromFAQ(faq(1, "billing", listOf("Refunds")))
        dao.insertFAQs(listOf(refunds, CachedFAQ.fromFAQ(faq(2, "billing", emptyList())), CachedFAQ.fromFAQ(faq(3, "account", emptyList()))))
        // The row read back has "unknown" in place of the null appId.
        assertEquals(faq(1, "billing", listOf("Refunds")).copy(appId = "unknown"), dao.getFAQ("en", "billing", 1)!!.toFAQ())
        assertEquals(listOf(1, 2), dao.getFAQsForTag("en", "billing").map { it.id })
        // Sub-tag matching ignores case: "refunds" matches "Refunds".
        assertTrue(refunds.matchesSubTagFilter(listOf("refunds")))
        assertFalse(refunds.matchesSubTagFilter(listOf("shipping")))
        // fromFAQ throws when the language code is null.
        assertNotNull(runCatching { CachedFAQ.fromFAQ(faq(4, "x", emptyList()).copy(languageCode = null)) }.exceptionOrNull())

        // Inserts FAQ 4 and deletes billing 2 at 5000 ms. Normal reads no longer see the deleted
        // row, but getFAQsUpdatedSince still returns it as deleted until a purge with a cutoff
        // after 5000.
        dao.applyDelta(listOf(CachedFAQ.fromFAQ(faq(4, "account", emptyList()))), emptyList(), listOf(Triple("en", "billing", 2)), 5_000L)
        assertEquals(listOf("account", "billing"), dao.getAvailableTagsForLanguage("en"))
        assertEquals(3, dao.getFAQCountForLanguage("en"))
        assertNull(dao.getFAQ("en", "billing", 2))
        dao.purgeDeletedBefore(4_000L)
        assertEquals(1, dao.getFAQsUpdatedSince("en", 0L).count { it.deleted })
        dao.purgeDeletedBefore(6_000L)
        assertEquals(0, dao.getFAQsUpdatedSince("en", 0L).count { it.deleted })
    }

    @Test
    fun integrityChecksumsAndEtags() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", IntegrityVerifier.calculateChecksum("abc"))
        val catalog = mapOf("b" to "2", "a" to "1")
        // The catalog checksum hashes its entries sorted by key as key:value pairs, so map order
        // does not change it.
        assertEquals(IntegrityVerifier.calculateChecksum("a:1b:2"), IntegrityVerifier.calculateCatalogChecksum(catalog))
        // Verification ignores the case of the hex letters.
        assertTrue(IntegrityVerifier.verifyCatalogChecksum(catalog, IntegrityVerifier.calculateCatalogChecksum(mapOf("a" to "1", "b" to "2")).uppercase()))
        assertFalse(IntegrityVerifier.verifyChecksum("abc", "00"))
        assertTrue(IntegrityVerifier.verifyChecksum("abc", ""))
        val etag = IntegrityVerifier.generateCatalogETag(catalog)
        // The ETag is wrapped in double quotes, which count toward its 18 characters. It still
        // matches its cleaned form, and null never matches.
        assertEquals(18, etag.length)
        assertTrue(etag.startsWith("\"") && etag.endsWith("\""))
        assertTrue(IntegrityVerifier.etagsMatch(etag, IntegrityVerifier.cleanETag(etag)))
        assertFalse(IntegrityVerifier.etagsMatch(null, etag))
    }

    @Test
    fun loggerWritesDebugOutputOnlyWhenEnabled() {
        ShadowLog.clear()
        // With debug off, d and v are dropped while w still logs. init with true turns debug back
        // on.
        SolriniaLogger.setProductionConfig(SolriniaLogger.ProductionConfig(debugEnabled = false))
        SolriniaLogger.d("hidden")
        SolriniaLogger.v("hidden too")
        SolriniaLogger.w("shown", IllegalStateException("x"))
        SolriniaLogger.init(TestSdk.context, true)
        SolriniaLogger.d("shown too")
        // Debug is switched off again so the setting does not carry into later tests.
        SolriniaLogger.setDebugEnabled(false)
        val messages = ShadowLog.getLogsForTag("SolriniaSDK").map { it.msg }
        assertTrue(messages.containsAll(listOf("shown", "shown too")))
        assertFalse(messages.any { it.startsWith("hidden") })
    }
}
