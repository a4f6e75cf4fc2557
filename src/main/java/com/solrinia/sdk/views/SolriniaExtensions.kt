package com.solrinia.sdk.views

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.solrinia.sdk.R
import com.solrinia.sdk.StringProvider
import com.solrinia.sdk.utils.SolriniaLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Solrinia application-level scope
 */
private val solriniaApplicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

/**
 * Apply Solrinia dynamic text to a TextView
 *
 * Example with reactive updates (default):
 * ```kotlin
 * textView.solrinia("welcome_title")
 * ```
 *
 * Example with static value only:
 * ```kotlin
 * textView.solrinia("welcome_title", reactive = false)
 * ```
 *
 * Example with language and default:
 * ```kotlin
 * textView.solrinia("welcome_title", language = "fr-FR", defaultText = "Bienvenue")
 * ```
 *
 * Behavior:
 * - Views with a ViewTreeLifecycleOwner: loaded in that owner's lifecycleScope
 * - No owner available: loaded in a new main-thread scope
 * - Reactive updates only when reactive is true and StringProvider is initialized
 *
 * @param key The Solrinia key to fetch
 * @param language Optional language code. If null, uses device locale
 * @param defaultText Optional fallback text. If null, uses existing text or empty string
 * @param reactive Whether to observe key changes in real-time (default: true). When false, loads once.
 */
fun TextView.solrinia(
    key: String,
    language: String? = null,
    defaultText: String? = null,
    reactive: Boolean = true
) {
    // Resolved once at call time, so a later change of device locale does not affect this binding.
    val lang = language ?: StringProvider.deviceLocale()
    // Read before the posted work runs, so it holds the text the view had when this was called,
    // before any Solrinia value replaced it.
    val fallback = defaultText ?: text?.toString() ?: ""

    SolriniaLogger.d("Applying Solrinia to TextView: key=$key, lang=$lang, reactive=$reactive")

    // When the provider is not initialized, a reactive request still takes the one-time path
    // below.
    if (reactive && StringProvider.isInitialized()) {
        // Reactive mode: observe changes
        post { // Ensure we're on main thread and get fresh lifecycle reference
            // Try ViewTreeLifecycleOwner first, otherwise fall back to a main-thread scope
            val lifecycleOwner = ViewTreeLifecycleOwner.get(this)
            // ViewTreeLifecycleOwner is found through the view's parents, so it is looked up
            // inside post rather than at call time. A lifecycle scope cancels collection when its
            // owner is destroyed.
            val lifecycleScope = lifecycleOwner?.lifecycleScope ?: CoroutineScope(Dispatchers.Main)
            // A view bound again (a recycled row) stops following its earlier key
            (getTag(R.id.solrinia_binding_job) as? Job)?.cancel()
            setTag(R.id.solrinia_binding_job, lifecycleScope.launch {
                try {
                    // Emissions arrive on the scope's main dispatcher, so assigning text here
                    // needs no thread switch.
                    val flow = StringProvider.getFlow(
                        key = key,
                        lang = lang
                    )
                    
                    // Collect updates reactively on main thread
                    flow.collectLatest { value ->
                        // If observer returns empty or error, check cache/API immediately
                        if (value.isEmpty() || value.startsWith("??")) {
                            // An empty or "??"-prefixed emission counts as missing, so a one-time
                            // lookup is tried before falling back.
                            val cachedValue = StringProvider.get(key, lang, true)
                            text = if (cachedValue.isNotEmpty() && !cachedValue.startsWith("??")) {
                                cachedValue // Use cached/API value
                            } else {
                                // If the fallback is empty, the missing value itself is shown. For
                                // example, fallback "" and value "??x" give "??x".
                                fallback.ifEmpty { value } // Fall back to default
                            }
                        } else {
                            text = value
                        }
                    }
                } catch (e: CancellationException) {
                    // Lifecycle-aware cancellation - this is expected when views/fragments recreate
                    // Log as debug info instead of error, then rethrow to properly cancel
                    SolriniaLogger.d("View lifecycle ended for key $key (expected)")
                    // CancellationException is caught before Exception so cancellation is rethrown
                    // and not turned into fallback text plus an error log.
                    throw e
                } catch (e: Exception) {
                    // Any other failure ends collection for this view; no further updates arrive
                    // after the fallback is set.
                    SolriniaLogger.e("Error loading key $key: ${e.message}", e)
                    // Use default text on error
                    text = fallback
                }
            })
        }
    } else {
        // Static mode: get value once
        post { // Also post non-reactive calls
            // Get lifecycle scope - prefer ViewTree lifecycle, fall back to a main-thread scope
            val lifecycleOwner = ViewTreeLifecycleOwner.get(this)
            val lifecycleScope = lifecycleOwner?.lifecycleScope ?: CoroutineScope(Dispatchers.Main)
            (getTag(R.id.solrinia_binding_job) as? Job)?.cancel()
            setTag(R.id.solrinia_binding_job, lifecycleScope.launch {
                try {
                    val value = StringProvider.get(key, lang, true)
                    // Same missing rule as the reactive path: empty or a "??" prefix means the
                    // fallback is preferred.
                    text = if (value.isNotEmpty() && !value.startsWith("??")) {
                        value
                    } else {
                        fallback.ifEmpty { value }
                    }
                } catch (e: CancellationException) {
                    // Lifecycle-aware cancellation - this is expected when views/fragments recreate
                    // Log as debug info instead of error, then rethrow to properly cancel
                    SolriniaLogger.d("View lifecycle ended for key $key (expected)")
                    throw e
                } catch (e: Exception) {
                    SolriniaLogger.e("Error loading key $key: ${e.message}", e)
                    // Use default text on error
                    text = fallback
                }
            })
        }
    }
}

/**
 * Apply Solrinia dynamic text to a TextView (one-time load, no reactive updates)
 *
 * Example:
 * ```kotlin
 * textView.solriniaOnce("welcome_title")
 * ```
 *
 * This is equivalent to calling `solrinia(key, reactive = false)` and serves as a
 * convenience method for scenarios like onboarding where you want a static value.
 *
 * @param key The Solrinia key to fetch
 * @param language Optional language code. If null, uses device locale
 * @param defaultText Optional fallback text. If null, uses existing text or empty string
 */
fun TextView.solriniaOnce(
    key: String,
    language: String? = null,
    defaultText: String? = null
) {
    // This also takes the one-time path when the provider is initialized.
    solrinia(key, language, defaultText, reactive = false)
}

/**
 * Recursively scan a ViewGroup and apply Solrinia tags to all TextViews
 */
fun View.applySolriniaTags() {
    // Views that are neither TextView nor ViewGroup are skipped. Nesting depth is the recursion
    // depth.
    when (this) {
        is TextView -> {
            val tag = this.tag
            if (tag != null) {
                var key = tag.toString()
                if (key.isNotEmpty()) {
                    // Strip "solrinia:" prefix if present (support both formats)
                    if (key.startsWith("solrinia:")) {
                        // "solrinia:welcome_title" becomes "welcome_title", and "welcome_title"
                        // is used as is.
                        key = key.substringAfter("solrinia:")
                    }

                    SolriniaLogger.i("📝 Found tagged TextView with key: $key")
                    // The layout's current text is passed as the fallback for this key.
                    this.solrinia(key, defaultText = this.text?.toString())
                } else {
                    SolriniaLogger.d("Empty tag found on TextView")
                }
            } else {
                // Views without a resource id have no entry name
                val idName = runCatching { this.resources.getResourceEntryName(this.id) }.getOrDefault(this.id.toString())
                SolriniaLogger.d("TextView has no tag: id=$idName")
            }
        }
        is ViewGroup -> {
            SolriniaLogger.d("🔍 Scanning ViewGroup (${this.javaClass.simpleName}) with ${this.childCount} children")
            // Recursively scan all children
            for (i in 0 until this.childCount) {
                this.getChildAt(i).applySolriniaTags()
            }
        }
    }
}
