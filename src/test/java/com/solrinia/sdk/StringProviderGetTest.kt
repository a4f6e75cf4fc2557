/*
 * Checks StringProvider.get and unescapeString on an SDK that TestSdk.initOffline sets up without
 * any API. A key is looked up first in the database, then in the app's strings, and a key found in
 * neither comes back wrapped in ?? markers.
 */
package com.solrinia.sdk

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StringProviderGetTest {

    @Before
    fun setUp() = TestSdk.initOffline()

    @Test
    fun getReadsDatabaseThenAppStringsThenMarksMissing() = runBlocking {
        // The stored value holds a literal backslash followed by n, and get returns it unescaped
        // into a real newline.
        TestSdk.store("en", "greeting", "Hello\\nWorld")
        assertEquals("Hello\nWorld", StringProvider.get("greeting", "en"))
        // Dots read as underscores in the app's strings.xml
        assertEquals("Local only", StringProvider.get("app.local.only", "en"))
        assertEquals("??nothing.here??", StringProvider.get("nothing.here", "en"))
        // A blank key is not rejected: a single space comes back wrapped in the same markers as
        // any other missing key.
        assertEquals("?? ??", StringProvider.get(" ", "en"))
    }

    @Test
    fun getBeforeInitializeMarksEveryKeyMissing() = runBlocking {
        // reset clears what setUp initialized, so get falls through to the missing marker.
        TestSdk.reset()
        assertFalse(StringProvider.isInitialized())
        assertEquals("??greeting??", StringProvider.get("greeting", "en"))
    }

    @Test
    fun unescapeReplacesBackslashPairLast() {
        // A backslash pair followed by n: the "\n" pair is replaced first, leaving a backslash
        assertEquals("\\\n", StringProvider.unescapeString("\\\\n"))
        // Each escape pair maps to its character: \t to a tab, \" to a quote and \' to an
        // apostrophe.
        assertEquals("tab\there \"quoted\" it's", StringProvider.unescapeString("tab\\there \\\"quoted\\\" it\\'s"))
    }
}
