package com.solrinia.sdk.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.solrinia.sdk.StringProvider
import com.solrinia.sdk.utils.SolriniaLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * TextView that shows the Solrinia value of its key
 *
 * Example:
 * ```kotlin
 * val title = sbTextView(context).apply { setKey("welcome_title", "Welcome") }
 * ```
 *
 * Behavior:
 * - The value is looked up in the view's language, or the device locale when none is set
 * - An empty value or one starting with "??" shows the default text instead
 * - With the change listener on, the view follows database changes while it is attached
 */
class sbTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : TextView(context, attrs) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var loadJob: Job? = null

    private var stringKey: String? = null
    private var language: String? = null
    private var defaultValue: String = ""
    private var changeListenerEnabled = false
    private var autoUpdateEnabled = true

    /**
     * Sets the key, language and default text and how the view keeps its value current
     *
     * @param preloadCurrentLanguage Loads the language's strings into the memory cache first
     * @param enableChangeListener Follows database changes of the key
     * @param enableAutoUpdate Reloads when applyToAll runs over the view, as after a refresh
     */
    fun configure(
        stringKey: String,
        language: String? = null,
        defaultValue: String = "",
        preloadCurrentLanguage: Boolean = false,
        enableChangeListener: Boolean = false,
        enableAutoUpdate: Boolean = true
    ) {
        this.changeListenerEnabled = enableChangeListener
        this.autoUpdateEnabled = enableAutoUpdate
        if (preloadCurrentLanguage) {
            scope.launch { StringProvider.preloadLanguage(language ?: StringProvider.deviceLocale()) }
        }
        setStringKey(stringKey, language, defaultValue)
    }

    /**
     * Sets the key and default text, keeping the language, and loads the value
     */
    fun setKey(key: String, defaultValue: String = "") {
        setStringKey(key, language, defaultValue)
    }

    /**
     * Sets the language and loads the value again
     */
    fun setLanguage(language: String) {
        this.language = language
        load()
    }

    /**
     * Sets key, language and default text and loads the value
     */
    fun setStringKey(key: String, language: String? = null, defaultText: String = "") {
        this.stringKey = key
        this.language = language
        this.defaultValue = defaultText
        load()
    }

    private fun load() {
        val key = stringKey ?: return
        val lang = language ?: StringProvider.deviceLocale()
        loadJob?.cancel()
        loadJob = scope.launch {
            try {
                if (changeListenerEnabled && StringProvider.isInitialized()) {
                    StringProvider.getFlow(key, lang).collectLatest { show(it) }
                } else {
                    show(StringProvider.get(key, lang, true))
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                SolriniaLogger.e("Error loading key $key: ${e.message}", e)
                text = defaultValue
            }
        }
    }

    private fun show(value: String) {
        text = if (value.isEmpty() || value.startsWith("??")) defaultValue else value
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A listening view that was detached starts following its key again
        if (changeListenerEnabled && loadJob?.isActive != true) load()
    }

    override fun onDetachedFromWindow() {
        if (changeListenerEnabled) loadJob?.cancel()
        super.onDetachedFromWindow()
    }

    companion object {
        /**
         * Reloads every sbTextView in a view tree whose auto update is on
         */
        fun applyToAll(view: View) {
            when (view) {
                is sbTextView -> if (view.autoUpdateEnabled) view.load()
                is ViewGroup -> for (i in 0 until view.childCount) applyToAll(view.getChildAt(i))
            }
        }
    }
}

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
