package com.solrinia.sdk.example

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.solrinia.sdk.SolriniaExtensions
import com.solrinia.sdk.refreshSolrinia
import com.solrinia.sdk.setSolriniaText
import com.solrinia.sdk.test.R
import com.solrinia.sdk.views.sbTextView
import com.solrinia.sdk.views.solrinia

/**
 * Example host app: starts the SDK from its manifest's meta-data and shows strings through the
 * SDK's own view helpers.
 */
class ExampleActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SolriniaExtensions.autoInitialize(this)
        setContentView(R.layout.example_activity)

        // Follows the database: shows the title as soon as the catalog is synced
        findViewById<TextView>(R.id.example_title).solrinia("welcome_title", defaultText = "…")
        // One lookup that may fetch the catalog when the language was never fetched
        findViewById<TextView>(R.id.example_body).setSolriniaText("welcome_body", defaultValue = "…")
        // Found only in the app's strings.xml
        findViewById<TextView>(R.id.example_local).setSolriniaText("app.local.only")
        // An sbTextView made in code, reloaded by refreshSolrinia
        findViewById<LinearLayout>(R.id.example_root).addView(sbTextView(this).apply {
            id = R.id.example_button
            setKey("button_start", "…")
        })
        refreshSolrinia()
    }
}
