/*
 * Provides the activity and the fragment that the view tests inflate from test layouts. Two
 * companion flags choose whether an SDK view factory is set up before the activity is created.
 */
package com.solrinia.sdk

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.solrinia.sdk.test.R
import com.solrinia.sdk.views.SolriniaViewProcessor
import com.solrinia.sdk.views.enableSolriniaViews

/** Host activity of the view tests; enableViews or installLegacy installs an SDK view factory first */
class TestActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Both installs run before super.onCreate and setContentView, so the layout is inflated
        // through them.
        if (enableViews) enableSolriniaViews()
        if (installLegacy) SolriniaViewProcessor.install(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.test_activity)
    }

    companion object {
        /**
         * The flags are static and outlive a test, so tests set them before building the activity
         * and reset them afterwards.
         */
        var enableViews = false
        var installLegacy = false
    }
}

class TestFragment : Fragment(R.layout.test_fragment)
