/*
 * Tests the SDK's TextView helpers, sbTextView, the view builder, the activity and fragment
 * extensions, the layout processors and the binding adapters. All of them run in TestActivity,
 * offline, over strings stored straight into the database. setUp fixes the device locale to en and
 * stores greeting in en and fr, plus two keys in en only. Views load asynchronously, so every
 * check goes through waitFor, which idles the main looper until the expected text appears. A later
 * store tells reactive bindings, which update, apart from load-once bindings, which keep their
 * text.
 */
package com.solrinia.sdk.views

import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.solrinia.sdk.SolriniaExtensions
import com.solrinia.sdk.StringProvider
import com.solrinia.sdk.TestActivity
import com.solrinia.sdk.TestFragment
import com.solrinia.sdk.TestSdk
import com.solrinia.sdk.TestSdk.store
import com.solrinia.sdk.TestSdk.waitFor
import com.solrinia.sdk.applySolrinia
import com.solrinia.sdk.binding.SolriniaBindingAdapters
import com.solrinia.sdk.binding.reloadSolrinia
import com.solrinia.sdk.binding.setSolriniaKey
import com.solrinia.sdk.changeLanguage
import com.solrinia.sdk.enableSolrinia
import com.solrinia.sdk.initializeSolrinia
import com.solrinia.sdk.refreshSolrinia
import com.solrinia.sdk.setSolriniaLanguage
import com.solrinia.sdk.setSolriniaText
import com.solrinia.sdk.solrinia
import com.solrinia.sdk.test.R
import com.solrinia.stubs.StringApiStubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ViewsTest {

    @Before
    fun setUp() {
        TestSdk.initOffline()
        // With the device locale fixed to en, a key without a language reads its en value.
        StringProvider.cachedDeviceLocale = "en"
        store("en", "greeting", "Hello")
        store("fr", "greeting", "Bonjour")
        store("en", "farewell", "Goodbye")
        // The layout's string_ref view resolves to this dotted key.
        store("en", "farewell.note", "Bye for now")
    }

    @After
    fun tearDown() {
        // The flags are static, so they are reset to keep later tests on a plain activity.
        TestActivity.enableViews = false
        TestActivity.installLegacy = false
    }

    private fun activity(enableViews: Boolean = false): TestActivity {
        TestActivity.enableViews = enableViews
        // setup() drives the activity through create, start and resume, so its layout is inflated
        // and attached.
        return Robolectric.buildActivity(TestActivity::class.java).setup().get()
    }

    private fun TestActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun TestActivity.root() = findViewById<LinearLayout>(R.id.root)

    @Test
    fun textViewHelpersFollowOrLoadOnceAndReadTags() {
        val a = activity()
        val reactive = a.findViewById<TextView>(R.id.plain)
        reactive.solrinia("greeting")
        val once = TextView(a).also { a.root().addView(it) }
        once.solriniaOnce("greeting")
        val missing = TextView(a).also { a.root().addView(it) }
        // reactive = false together with a missing key shows the defaultText once.
        missing.solrinia("no_such_key", defaultText = "Fallback", reactive = false)
        waitFor { reactive.text == "Hello" && once.text == "Hello" && missing.text == "Fallback" }

        // Changing the row updates the reactive view only; the view loaded once keeps "Hello".
        store("en", "greeting", "Hello again")
        waitFor { reactive.text == "Hello again" }
        assertEquals("Hello", once.text.toString())

        // Tags: "solrinia:key" and a plain key
        val keyTagged = TextView(a).apply { tag = "farewell" }.also { a.root().addView(it) }
        // The walk covers the layout's tagged view and the view with a plain-key tag; tagged shows
        // the updated greeting.
        a.root().applySolriniaTags()
        waitFor { a.text(R.id.tagged) == "Hello again" && keyTagged.text == "Goodbye" }
    }

    @Test
    fun sbTextViewShowsValueDefaultAndFollowsLanguage() {
        val a = activity()
        val sb = a.sbTextView("greeting", defaultText = "Default").also { a.root().addView(it) }
        val missing = sbTextView(a).withString("no_such_key", defaultText = "Fallback").also { a.root().addView(it) }
        waitFor { sb.text == "Hello" && missing.text == "Fallback" }

        // setLanguage switches only this view to fr.
        sb.setLanguage("fr")
        waitFor { sb.text == "Bonjour" }
        // applyToAll reloads, as after a refresh; the ViewGroup and Activity forms walk the tree
        store("fr", "greeting", "Salut")
        // The memory cache is cleared so the reload reads the new database row.
        StringProvider.clearMemoryCache()
        a.applySolriniaToAll()
        waitFor { sb.text == "Salut" }
        store("fr", "greeting", "Coucou")
        StringProvider.clearMemoryCache()
        a.root().applySolriniaToAll()
        waitFor { sb.text == "Coucou" }
    }

    @Test
    fun viewBuilderCreatesTextsContainersAndSections() {
        val a = activity()
        lateinit var single: sbTextView
        lateinit var container: LinearLayout
        lateinit var section: LinearLayout
        // Builder calls add views in order; stringSection puts its title first and its content
        // after it.
        a.solriniaView {
            single = stringText("greeting", "D") { textSize = 24f }
            container = stringContainer { stringText("farewell"); stringText("no_such_key", "None") }
            section = stringSection("Title") { stringText("greeting") }
        }
        // Expected order: single, the container's two texts, then the section's title and its
        // text.
        val texts = { listOf(single, container.getChildAt(0), container.getChildAt(1), section.getChildAt(0), section.getChildAt(1)).map { (it as TextView).text.toString() } }
        waitFor { texts() == listOf("Hello", "Goodbye", "None", "Title", "Hello") }
        // The trailing lambda configured the created view.
        assertEquals(24f, single.textSize, 0.01f)
    }

    @Test
    fun activityAndFragmentExtensionsSetTextsAndLanguage() {
        val a = activity()
        // The default value shows because the key is missing.
        a.findViewById<TextView>(R.id.plain).setSolriniaText("no_such_key", defaultValue = "Default")
        waitFor { a.text(R.id.plain) == "Default" }
        a.setSolriniaText(R.id.plain, "greeting")
        waitFor { a.text(R.id.plain) == "Hello" }

        // Keys detected from "@sb/…" and "@string/…" text; the views become sbTextViews in place
        a.initializeSolrinia(autoReplace = true)
        assertTrue(a.findViewById<TextView>(R.id.sb_ref) is sbTextView)
        waitFor { a.text(R.id.sb_ref) == "Hello" && a.text(R.id.string_ref) == "Bye for now" }

        a.setSolriniaLanguage("fr")
        // setSolriniaLanguage changes the SDK-wide device locale, not just this activity.
        assertEquals("fr", StringProvider.deviceLocale())
        waitFor { a.text(R.id.sb_ref) == "Bonjour" }
        var changed: Boolean? = null
        @Suppress("DEPRECATION")
        a.changeLanguage("en") { changed = it }
        assertEquals(true, changed)
        waitFor { a.text(R.id.sb_ref) == "Hello" }

        var ran = false
        // The block runs immediately.
        a.solrinia { ran = true }
        assertTrue(ran)
        // enableSolrinia sets fr, and applySolrinia reloads the replaced views in it.
        a.enableSolrinia(language = "fr")
        a.applySolrinia()
        waitFor { a.text(R.id.sb_ref) == "Bonjour" }

        val fragment = TestFragment()
        a.supportFragmentManager.beginTransaction().add(R.id.fragment_container, fragment).commitNow()
        // The fragment forms act on the fragment's own views, which pick up the current fr
        // language.
        fragment.initializeSolrinia()
        fragment.setSolriniaText(R.id.fragment_sb, "greeting")
        waitFor { a.text(R.id.fragment_sb) == "Bonjour" }
        fragment.setSolriniaLanguage("en")
        waitFor { a.text(R.id.fragment_sb) == "Hello" }
        @Suppress("DEPRECATION")
        fragment.changeLanguage("fr")
        fragment.applySolrinia()
        fragment.applySolriniaToAll()
        waitFor { a.text(R.id.fragment_sb) == "Bonjour" }
    }

    @Test
    fun activityAndFragmentSetSolriniaTextUseTheCurrentLanguage() {
        val a = activity()
        val fragment = TestFragment()
        a.supportFragmentManager.beginTransaction().add(R.id.fragment_container, fragment).commitNow()
        // The language is set before either call, so both the activity and the fragment forms load
        // fr.
        a.setSolriniaLanguage("fr")
        a.setSolriniaText(R.id.plain, "greeting")
        fragment.setSolriniaText(R.id.fragment_plain, "greeting")
        waitFor { a.text(R.id.plain) == "Bonjour" && a.text(R.id.fragment_plain) == "Bonjour" }
    }

    @Test
    fun refreshSolriniaSyncsAndReloadsViews() {
        val server = StringApiStubServer().start()
        try {
            // The same app, started again with network capabilities
            StringProvider.initialize(TestSdk.context, api = SolriniaExtensions.createApiInstance(server.baseUrl, "stub-api-token"))
            val a = activity()
            val sb = sbTextView(a).also { a.root().addView(it) }
            // With the change listener off, the text can only change through refreshSolrinia's
            // reload.
            sb.configure("button_start", defaultValue = "…", enableChangeListener = false)
            var refreshed: Boolean? = null
            // The callback receives true once the sync has finished.
            a.refreshSolrinia { refreshed = it }
            waitFor { refreshed == true && sb.text == "Start" }
        } finally {
            server.stop()
        }
    }

    @Test
    fun layoutAttributesAndTagsAreAppliedByTheProcessor() {
        // enableViews installs the SDK view factory before onCreate, so layout attributes are read
        // while the layout is inflated.
        val a = activity(enableViews = true)
        waitFor {
            a.text(R.id.attr_once) == "Hello" && a.text(R.id.attr_default) == "Attr default" &&
                a.text(R.id.attr_french) == "Bonjour" && a.text(R.id.sb_attr) == "Bonjour"
        }
        // Reactive by default; solriniaReactive="false" and sb- attributes load once
        store("fr", "greeting", "Salut")
        // Both languages change, so it shows which attribute views follow the database and which
        // loaded once.
        store("en", "greeting", "Hello again")
        waitFor { a.text(R.id.attr_french) == "Salut" }
        assertEquals("Hello", a.text(R.id.attr_once))
        assertEquals("Bonjour", a.text(R.id.sb_attr))

        // A second activity without the factory is processed after inflation instead, and its
        // tagged view reads the updated en greeting.
        val plain = activity()
        plain.processSolriniaViews()
        waitFor { plain.text(R.id.tagged) == "Hello again" }
    }

    @Test
    fun legacyInstallBeforeOnCreateAppliesSbText() {
        // The legacy processor, installed before onCreate, also applies the sb attribute with its
        // fr value.
        TestActivity.installLegacy = true
        val a = activity()
        waitFor { a.text(R.id.sb_attr) == "Bonjour" }
    }

    @Test
    fun bindingAdaptersLoadOnAViewNotYetAttached() {
        val a = activity()
        // The three views are bound before they are added to a parent, so loading has to work for
        // a detached view.
        val views = List(3) { TextView(a) }
        SolriniaBindingAdapters.setSolriniaText(views[0], "greeting")
        // The positional arguments give language fr, no default and a one-time load.
        SolriniaBindingAdapters.setSolriniaText(views[1], "greeting", "fr", null, false)
        views[2].setSolriniaKey("farewell")
        views.forEach { a.root().addView(it) }
        waitFor { views.map { it.text.toString() } == listOf("Hello", "Bonjour", "Goodbye") }
    }

    @Test
    fun rebindingAViewWithAnotherKeyStopsTheEarlierKey() {
        val a = activity()
        // sentinel stays bound to greeting, so its update proves that the store below was
        // published.
        val (sentinel, adapted, extended) = List(3) { TextView(a).also { a.root().addView(it) } }
        val processed = TextView(a).apply { tag = "solrinia:greeting" }.also { a.root().addView(it) }
        SolriniaBindingAdapters.setSolriniaText(sentinel, "greeting")
        SolriniaBindingAdapters.setSolriniaText(adapted, "greeting")
        // adapted is rebound from greeting to farewell, the same switch that extended and
        // processed go through below.
        SolriniaBindingAdapters.setSolriniaText(adapted, "farewell")
        extended.solrinia("greeting")
        processed.processSolriniaViews(a)
        waitFor { extended.text == "Hello" && processed.text == "Hello" }
        extended.solrinia("farewell")
        processed.tag = "solrinia:farewell"
        processed.processSolriniaViews(a)
        val rebound = listOf(adapted, extended, processed)
        waitFor { rebound.all { it.text == "Goodbye" } }
        val shown = mutableListOf<String>()
        // The listeners are added only after each view shows Goodbye, so only later text changes
        // are recorded.
        rebound.forEach { view -> view.doAfterTextChanged { shown += it.toString() } }

        // The earlier key's collector would show its new value
        store("en", "greeting", "Hello again")
        waitFor { sentinel.text == "Hello again" }
        // The pause and the extra looper idle give any collector still bound to greeting time to
        // post its value before the check.
        Thread.sleep(300)
        waitFor { true }
        assertFalse(shown.toString(), "Hello again" in shown)
    }

    @Test
    fun bindingAdaptersLoadReactiveOrOnce() {
        val a = activity()
        val reactive = a.findViewById<TextView>(R.id.plain)
        SolriniaBindingAdapters.setSolriniaText(reactive, "greeting")
        val french = a.findViewById<TextView>(R.id.tagged)
        // Language fr, default "D", and a one-time load, so the later Salut is not shown.
        SolriniaBindingAdapters.setSolriniaText(french, "greeting", "fr", "D", false)
        val missing = a.findViewById<TextView>(R.id.sb_ref)
        // A missing key shows the given defaultText.
        missing.setSolriniaKey("no_such_key", defaultText = "Fallback")
        waitFor { reactive.text == "Hello" && french.text == "Bonjour" && missing.text == "Fallback" }

        store("en", "greeting", "Hello again")
        store("fr", "greeting", "Salut")
        waitFor { reactive.text == "Hello again" }
        assertEquals("Bonjour", french.text.toString())

        // reloadSolrinia reads the key from a plain tag set after inflation.
        val tagged = a.findViewById<TextView>(R.id.string_ref).apply { tag = "farewell" }
        tagged.reloadSolrinia()
        waitFor { tagged.text == "Goodbye" }
    }
}
