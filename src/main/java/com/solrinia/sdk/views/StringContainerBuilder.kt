/*
 * Creates sbTextView children for one ViewGroup. Each stringText call binds a key, sets full width
 * with wrap-content height, and appends the view.
 */
package com.solrinia.sdk.views

import android.content.Context
import android.view.ViewGroup

/**
 * Builder for creating containers with string binding
 */
class StringContainerBuilder(private val context: Context, private val container: ViewGroup) {
    
    /**
     * Add a string text view to the container
     */
    fun stringText(
        key: String, 
        defaultText: String = "",
        init: (sbTextView.() -> Unit)? = null
    ): sbTextView {
        val sbTextView = sbTextView(context).apply {
            setKey(key, defaultText)
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            
            // init runs after setKey and the layout params, so it can override both before the
            // view is attached.
            init?.invoke(this)
        }
        
        container.addView(sbTextView)
        return sbTextView
    }
}
