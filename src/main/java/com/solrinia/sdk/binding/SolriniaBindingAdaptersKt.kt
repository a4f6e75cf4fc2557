@file:JvmName("SolriniaBindingAdaptersKt")

package com.solrinia.sdk.binding

import android.widget.TextView

/**
 * Extension function to set text from Solrinia (programmatic usage)
 * 
 * Usage:
 * ```kotlin
 * textView.setSolriniaKey("welcome_message", language = "en")
 * ```
 */
fun TextView.setSolriniaKey(
    key: String,
    language: String? = null,
    defaultText: String? = null,
    reactive: Boolean = true
) {
    // This shares the binding adapter's fallback and reactive rules with XML bindings.
    SolriniaBindingAdapters.setSolriniaText(
        this, key, language, defaultText, reactive
    )
}

/**
 * Extension to reload a string if already bound (for programmatic updates)
 */
fun TextView.reloadSolrinia() {
    // Re-read the binding by triggering binding adapter
    // This is typically handled automatically by ViewModel updates,
    // but can be called manually if needed
    val key = tag as? String
    // Only a String tag triggers a reload. It uses the default language, reactive mode and current
    // text as fallback.
    if (key != null) {
        setSolriniaKey(key)
    }
}
