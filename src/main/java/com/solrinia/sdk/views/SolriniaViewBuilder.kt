package com.solrinia.sdk.views

import android.content.Context
import android.widget.LinearLayout

/**
 * Builder for creating string views in code (alternative to XML)
 *
 * Example:
 * ```kotlin
 * context.solriniaView {
 *     stringText("welcome_title") {
 *         textSize = 24f
 *         setPadding(16, 32, 16, 16)
 *     }
 * }
 * ```
 */
class SolriniaViewBuilder(private val context: Context) {

    /**
     * Create a dynamic text view
     */
    fun stringText(
        key: String,
        defaultText: String = "",
        init: (sbTextView.() -> Unit)? = null
    ): sbTextView {
        val textView = sbTextView(context).apply {
            // The key is set before init runs, so settings in init apply after it.
            setKey(key, defaultText)
            init?.invoke(this)
        }
        return textView
    }

    /**
     * Create a container with multiple strings
     */
    fun stringContainer(
        orientation: Int = LinearLayout.VERTICAL,
        init: StringContainerBuilder.() -> Unit
    ): LinearLayout {
        val container = LinearLayout(context).apply {
            this.orientation = orientation
        }
        // Views built through this builder are added to the container. The container is returned,
        // not the builder.
        val builder = StringContainerBuilder(context, container)
        builder.init()
        return container
    }

    /**
     * Create a section with heading and body
     */
    fun stringSection(
        title: String,
        init: StringContainerBuilder.() -> Unit
    ): LinearLayout {
        val section = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16, 16, 16, 16)
        }

        // Add title
        val titleView = sbTextView(context).apply {
            // The title is shown as literal text, not looked up as a key.
            text = title
            textSize = 18f
            setPadding(0, 0, 0, 16)
        }
        // Added before init, so the title is always the first child.
        section.addView(titleView)

        // Add dynamic content
        val builder = StringContainerBuilder(context, section)
        builder.init()

        return section
    }
}

/**
 * Entry point for programmatic view creation
 * 
 * Example:
 * ```kotlin
 * val builder = context.solriniaView {
 *     stringText("welcome_title") {
 *         textSize = 24f
 *         setPadding(16, 16, 16, 16)
 *     }
 * }
 * ```
 */
fun Context.solriniaView(init: SolriniaViewBuilder.() -> Unit): SolriniaViewBuilder {
    // The builder keeps no list of created views. Views from stringText are only returned to the
    // caller inside init.
    val builder = SolriniaViewBuilder(this)
    builder.init()
    return builder
}
