package com.solrinia.sdk.views

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * Extension function to set key and language with optional default text
 */
fun sbTextView.withString(key: String, language: String? = null, defaultText: String = "", block: (sbTextView.() -> Unit)? = null): sbTextView {
    this.setStringKey(key, language, defaultText)
    block?.invoke(this)
    return this
}

/**
 * DSL function for creating sbTextView with configuration
 */
fun Context.sbTextView(
    key: String? = null,
    language: String? = null,
    defaultText: String = "",
    block: (sbTextView.() -> Unit)? = null
): sbTextView {
    return sbTextView(this).apply {
        key?.let { setStringKey(it, language, defaultText) }
        block?.invoke(this)
    }
}

/**
 * Apply solrinia to all views in the entire activity
 */
fun Activity.applySolriniaToAll() {
    sbTextView.applyToAll(findViewById(android.R.id.content))
}

/**
 * Apply solrinia to all views in the entire fragment
 */
fun Fragment.applySolriniaToAll() {
    view?.let { sbTextView.applyToAll(it) }
}

/**
 * Apply solrinia to ViewGroup and all descendants
 */
fun ViewGroup.applySolriniaToAll() {
    sbTextView.applyToAll(this)
}
