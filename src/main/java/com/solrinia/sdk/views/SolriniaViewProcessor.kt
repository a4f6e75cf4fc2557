package com.solrinia.sdk.views

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.solrinia.sdk.R
import com.solrinia.sdk.StringProvider
import com.solrinia.sdk.utils.SolriniaLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Processes XML views to automatically load SolriNia translations.
 * 
 * This processor handles any TextView (including subclasses such as
 * MaterialButton) with app:solrinia attributes.
 * 
 * Usage in XML:
 * ```xml
 * <com.google.android.material.button.MaterialButton
 *     app:solrinia="btn_login"
 *     app:solriniaDefault="Login" />
 * ```
 * 
 * Or with any TextView:
 * ```xml
 * <TextView
 *     android:text="@string/fallback"
 *     app:solrinia="hero_title"
 *     app:solriniaDefault="Welcome" />
 * ```
 */
object SolriniaViewProcessor {
    
    private var isInstalled = false
    
    /**
     * Install the SolriNia view processor.
     */
    fun install(context: android.content.Context) {
        // Repeat calls return early, so the log line is written once.
        if (isInstalled) return
        isInstalled = true
        SolriniaLogger.d("SolriniaViewProcessor installed")
    }
    
    /**
     * Process a view after inflation.
     * This should be called when views are created.
     */
    fun processView(view: View, attrs: android.util.AttributeSet?, context: android.content.Context) {
        when (view) {
            is TextView -> processTextView(view, attrs, context)
        }
    }
    
    private fun processTextView(view: TextView, attrs: android.util.AttributeSet?, context: android.content.Context) {
        if (attrs == null) return
        
        val typedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.SolriniaTextView
        )
        
        try {
            val key = typedArray.getString(R.styleable.SolriniaTextView_solrinia) ?: return
            if (key.isEmpty()) return
            
            val language = typedArray.getString(R.styleable.SolriniaTextView_solriniaLang)
            // Precedence is solriniaDefault, then the view's inflated text, then "".
            val defaultText = typedArray.getString(R.styleable.SolriniaTextView_solriniaDefault) 
                ?: view.text?.toString() 
                ?: ""
            // Reactive updates are on unless the attribute is set to false.
            val reactive = typedArray.getBoolean(R.styleable.SolriniaTextView_solriniaReactive, true)
            
            SolriniaLogger.d("Processing TextView with key=$key, lang=$language, reactive=$reactive")
            
            // Apply translation - use post to ensure view is attached
            applySolriniaText(view, key, language, defaultText, reactive)
            
        } finally {
            // Runs on the early returns for a missing or empty key too.
            typedArray.recycle()
        }
    }
    
    private fun applySolriniaText(
        view: TextView,
        key: String,
        language: String?,
        defaultText: String,
        reactive: Boolean
    ) {
        // solriniaLang, when set, overrides the device locale.
        val lang = language ?: StringProvider.deviceLocale()
        
        // Non-reactive views, or a provider not yet initialized, get a single lookup.
        if (reactive && StringProvider.isInitialized()) {
            view.post {
                // With no lifecycle owner nothing is applied and the view keeps its inflated text.
                val lifecycleOwner = view.findViewTreeLifecycleOwner() ?: return@post
                // Work runs in the owner's lifecycleScope, so it is cancelled when that lifecycle
                // is destroyed.
                lifecycleOwner.lifecycleScope.launch {
                    try {
                        // collectLatest cancels handling of an earlier emission when a newer one
                        // arrives, so only the latest text is set.
                        StringProvider.getFlow(key, lang).collectLatest { text ->
                            view.text = if (text.isNotEmpty() && !text.startsWith("??")) {
                                text
                            } else {
                                StringProvider.get(key, lang, true).let { result ->
                                    if (result.isNotEmpty() && !result.startsWith("??")) {
                                        result
                                    } else {
                                        // Fallback order is flow text, then a fresh get, then
                                        // defaultText; if defaultText is empty the flow text is
                                        // shown even when empty or starting with "??".
                                        defaultText.ifEmpty { text }
                                    }
                                }
                            }
                        }
                    } catch (e: CancellationException) {
                        SolriniaLogger.d("View lifecycle ended for key $key (expected)")
                        // Rethrown so the coroutine still ends; this catch must stay before the
                        // Exception catch, which would otherwise swallow cancellation.
                        throw e
                    } catch (e: Exception) {
                        SolriniaLogger.e("Error loading key $key: ${e.message}", e)
                        view.text = defaultText
                    }
                }
            }
        } else {
            view.post {
                val lifecycleOwner = view.findViewTreeLifecycleOwner() ?: return@post
                lifecycleOwner.lifecycleScope.launch {
                    try {
                        val text = StringProvider.get(key, lang, true)
                        view.text = if (text.isNotEmpty() && !text.startsWith("??")) {
                            text
                        } else {
                            defaultText.ifEmpty { text }
                        }
                    } catch (e: CancellationException) {
                        SolriniaLogger.d("View lifecycle ended for key $key (expected)")
                        throw e
                    } catch (e: Exception) {
                        SolriniaLogger.e("Error loading key $key: ${e.message}", e)
                        view.text = defaultText
                    }
                }
            }
        }
    }
    
    /**
     * A LayoutInflater.Factory2 that processes SolriNia attributes.
     * This allows automatic processing without custom view classes.
     */
    class Factory(private val delegate: LayoutInflater.Factory2?) : LayoutInflater.Factory2 {
        
        override fun onCreateView(parent: View?, name: String, context: android.content.Context, attrs: android.util.AttributeSet): View? {
            // If the delegate is null or returns null, the result is null and the inflater creates
            // the view without it being processed here.
            val view = delegate?.onCreateView(parent, name, context, attrs) 
                ?: onCreateView(name, context, attrs)
            
            if (view != null) {
                processView(view, attrs, context)
            }
            
            return view
        }
        
        override fun onCreateView(name: String, context: android.content.Context, attrs: android.util.AttributeSet): View? {
            return delegate?.onCreateView(name, context, attrs)
        }
    }
}
