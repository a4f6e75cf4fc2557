/*
 * Runs the example app from a main method. JUnitCore runs ExampleProgram under Robolectric.
 * ExampleProgram starts the stub server, points the manifest at it, launches ExampleActivity and
 * prints its four texts once they have loaded. Any failure trace is printed, and the process exits
 * with status 1.
 */
package com.solrinia.sdk.example

import android.widget.TextView
import com.solrinia.sdk.TestSdk
import com.solrinia.sdk.test.R
import com.solrinia.stubs.StringApiStubServer
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

/** Runs the example app inside Robolectric through JUnitCore: `mvn -q test-compile exec:exec@example` */
object ExampleMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(ExampleProgram::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        // The exit status is 0 only when the run succeeded.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** The example's run; surefire's default includes don't match this name */
@RunWith(RobolectricTestRunner::class)
class ExampleProgram {
    @Test
    fun run() {
        // Started before the activity is built, since pointManifestAt needs the server's baseUrl
        // for autoInitialize to read.
        val server = StringApiStubServer().start()
        try {
            TestSdk.reset()
            TestSdk.pointManifestAt(server)
            println("Stub string server at ${server.baseUrl}")
            val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
            val views = listOf(R.id.example_title, R.id.example_body, R.id.example_local, R.id.example_button)
                .map { activity.findViewById<TextView>(it) }
            // Waits up to ten seconds, idling the main looper, until no view is empty or still
            // shows the "…" placeholder.
            TestSdk.waitFor(10_000) { views.all { it.text.isNotEmpty() && it.text.toString() != "…" } }
            for (view in views) {
                println("${activity.resources.getResourceEntryName(view.id)}: ${view.text}")
            }
        } finally {
            // Stopping in finally frees the server's port even when the wait times out.
            server.stop()
        }
    }
}
