package com.solrinia.sdk.binding

import android.widget.TextView
import androidx.databinding.BindingAdapter
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.solrinia.sdk.R
import com.solrinia.sdk.StringProvider
import com.solrinia.sdk.utils.SolriniaLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlin.jvm.JvmStatic

/**
 * Binding adapters for TextView to load text from Solrinia reactively
 */
object SolriniaBindingAdapters {
    
    /**
     * Load text from Solrinia when key is set (reactive by default)
     * 
     * Usage:
     * ```xml
     * <TextView
     *     app:solrinia="welcome_message"
     *     app:solriniaLang="en" />
     * ```
     * 
     * Or with StateFlow:
     * ```xml
     * <TextView
     *     app:solrinia="@{viewModel.welcomeKey}"
     *     app:solriniaLang="@{viewModel.language}" />
     * ```
     * 
     * When language or key changes, text updates automatically.
     */
    @JvmStatic
    @BindingAdapter(
        value = ["solrinia", "solriniaLang", "solriniaDefault", "solriniaReactive"],
        requireAll = false
    )
    fun setSolriniaText(
        view: TextView,
        key: String?,
        language: String?,
        defaultText: String?,
        reactive: Boolean?
    ) {
        // A view bound again (a recycled item) stops following its earlier key and language
        (view.getTag(R.id.solrinia_binding_job) as? Job)?.cancel()
        if (key.isNullOrEmpty()) return
        
        val lang = language ?: StringProvider.deviceLocale()
        // The fallback is captured once, before any load. On a repeat binding, the view's text may
        // already be an earlier loaded value, and that becomes the fallback.
        val fallback = defaultText ?: view.text?.toString() ?: ""
        val isReactive = reactive ?: true // reactive by default
        
        SolriniaLogger.d("BindingAdapter: Loading key=$key, lang=$lang, reactive=$isReactive")
        
        // Before initialization, the single-load path is used even when reactive is requested.
        if (isReactive && StringProvider.isInitialized()) {
            // Reactive: collect flow (updates on cache change)
            val lifecycleOwner = view.findViewTreeLifecycleOwner()
            lifecycleOwner?.lifecycleScope?.launch {
                try {
                    // collectLatest cancels the block for an older value when a newer one arrives,
                    // so a slower lookup cannot overwrite newer text.
                    StringProvider.getFlow(key, lang).collectLatest { value ->
                        if (value.isNotEmpty() && !value.startsWith("??")) {
                            view.text = value
                        } else {
                            // Value not available yet, try getting it directly
                            val directValue = StringProvider.get(key, lang, true)
                            view.text = if (directValue.isNotEmpty() && !directValue.startsWith("??")) {
                                directValue
                            } else {
                                // With no fallback, the unavailable value itself is shown rather
                                // than a blank view.
                                fallback.ifEmpty { value }
                            }
                        }
                    }
                } catch (e: CancellationException) {
                    throw e // bound again: the newer binding sets the text
                } catch (e: Exception) {
                    SolriniaLogger.w("BindingAdapter error loading key $key: ${e.message}", e)
                    view.text = fallback
                }
            }?.also { view.setTag(R.id.solrinia_binding_job, it) } ?: run {
                // No lifecycle owner, fallback to single load
                loadStringSingle(view, key, lang, fallback)
            }
        } else {
            // Non-reactive: single load
            loadStringSingle(view, key, lang, fallback)
        }
    }
    
    /**
     * BindingAdapter without language (uses default)
     */
    @JvmStatic
    @BindingAdapter("solrinia")
    fun setSolriniaText(view: TextView, key: String?) {
        // This overload is reactive, uses the device locale, and falls back to the view's current
        // text.
        setSolriniaText(view, key, null, null, true)
    }
    
    /**
     * Non-reactive loading (single load)
     */
    private fun loadStringSingle(view: TextView, key: String, lang: String, fallback: String) {
        val lifecycleOwner = view.findViewTreeLifecycleOwner()
        // Without a lifecycle owner (a view not attached yet) it still loads once on the main thread
        view.setTag(R.id.solrinia_binding_job, (lifecycleOwner?.lifecycleScope ?: CoroutineScope(Dispatchers.Main)).launch {
            try {
                val value = StringProvider.get(key, lang, true)
                view.text = if (value.isNotEmpty() && !value.startsWith("??")) {
                    value
                } else {
                    fallback.ifEmpty { value }
                }
            } catch (e: CancellationException) {
                throw e // bound again: the newer binding sets the text
            } catch (e: Exception) {
                SolriniaLogger.w("BindingAdapter error loading key $key: ${e.message}", e)
                view.text = fallback
            }
        })
    }
}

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
