package com.solrinia.sdk.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewTreeLifecycleOwner
import com.solrinia.sdk.R
import com.solrinia.sdk.StringProvider
import com.solrinia.sdk.utils.SolriniaLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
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
 *
 * The Factory reads sb- attributes as well:
 * ```xml
 * <TextView sb-text="welcome_header" />
 * <TextView sb-text="welcome_header" sb-lang="fr" />
 * ```
 */
object SolriniaViewProcessor {

    private const val SB_TEXT = "sb-text"
    private const val SB_LANG = "sb-lang"
    private const val SOLRINIA_NAMESPACE = "http://schemas.android.com/apk/res-auto"

    private var isInstalled = false
    
    /**
     * Install the SolriNia view processor.
     */
    fun install(context: Context) {
        // Repeat calls return early, so the log line is written once.
        if (isInstalled) return
        isInstalled = true
        SolriniaLogger.d("SolriniaViewProcessor installed")
    }
    
    /**
     * Process a view after inflation.
     * This should be called when views are created.
     */
    fun processView(view: View, attrs: AttributeSet?, context: Context) {
        when (view) {
            is TextView -> processTextView(view, attrs, context)
        }
    }
    
    private fun processTextView(view: TextView, attrs: AttributeSet?, context: Context) {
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
    
    internal fun applySolriniaText(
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
                // is destroyed, or when the view is processed again.
                (view.getTag(R.id.solrinia_binding_job) as? Job)?.cancel()
                view.setTag(R.id.solrinia_binding_job, lifecycleOwner.lifecycleScope.launch {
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
                })
            }
        } else {
            view.post {
                val lifecycleOwner = view.findViewTreeLifecycleOwner() ?: return@post
                (view.getTag(R.id.solrinia_binding_job) as? Job)?.cancel()
                view.setTag(R.id.solrinia_binding_job, lifecycleOwner.lifecycleScope.launch {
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
                })
            }
        }
    }
    
    /**
     * A LayoutInflater.Factory2 that processes SolriNia attributes.
     * This allows automatic processing without custom view classes.
     */
    class Factory(private val delegate: LayoutInflater.Factory2?) : LayoutInflater.Factory2 {

        override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet): View? {
            // Let the delegate create the view first, otherwise create it from its tag
            val view = delegate?.onCreateView(parent, name, context, attrs)
                ?: createViewFromTag(context, name, attrs)

            // Only process TextViews
            if (view !is TextView) return view

            // app:solrinia attributes
            processView(view, attrs, context)

            // Extract sb- attributes
            val sbText = attrs.getAttributeValue(SOLRINIA_NAMESPACE, SB_TEXT)
            val sbLang = attrs.getAttributeValue(SOLRINIA_NAMESPACE, SB_LANG)

            // If sb-text is present, apply solrinia configuration
            if (sbText != null) {
                applySolriniaText(view, sbText, sbLang, "", reactive = false)
            }

            return view
        }

        override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
            // The three-argument form delegates with a null parent.
            return onCreateView(null, name, context, attrs)
        }
    }

    /**
     * Install legacy factory (for compatibility with Factory (not Factory2))
     */
    @Suppress("DEPRECATION")
    fun install(activity: Activity) {
        val factory = object : LayoutInflater.Factory {
            override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
                // When no factory2 makes the view, it is created from its tag, as Factory does
                val view = activity.layoutInflater.factory2?.onCreateView(null, name, context, attrs)
                    ?: createViewFromTag(context, name, attrs)
                if (view is TextView) {
                    val sbText = attrs.getAttributeValue(SOLRINIA_NAMESPACE, SB_TEXT)
                    if (sbText != null) {
                        val sbLang = attrs.getAttributeValue(SOLRINIA_NAMESPACE, SB_LANG)
                        applySolriniaText(view, sbText, sbLang, "", reactive = false)
                    }
                }
                return view
            }
        }
        activity.layoutInflater.factory = factory
    }

    /**
     * Short tags like "TextView" are read as android.widget classes; a tag that names no loadable
     * class returns null, leaving creation to the inflater.
     */
    private fun createViewFromTag(context: Context, name: String, attrs: AttributeSet): View? {
        return try {
            // Instantiate the view class by reflection
            val constructor = Class.forName(if ('.' in name) name else "android.widget.$name").getConstructor(Context::class.java, AttributeSet::class.java)
            constructor.newInstance(context, attrs) as? View
        } catch (e: Exception) {
            SolriniaLogger.e("Failed to create view for tag: $name (${e.message})", e)
            null
        }
    }
}

/**
 * Post-processor that iterates through all TextViews in the view hierarchy
 * and applies solrinia translation to those tagged with "solrinia:".
 * Call this AFTER setContentView() in your Activity.
 *
 * Example:
 * ```
 * setContentView(R.layout.activity_main)
 * this.processSolriniaViews()
 * ```
 */
fun Activity.processSolriniaViews() {
    // The !! throws if the content container is absent.
    val rootView = findViewById<View>(android.R.id.content)!!
    processViewHierarchy(rootView, this)
}

/**
 * Post-processor that iterates through all TextViews in a view hierarchy
 * and applies solrinia translation to those tagged with "solrinia:".
 */
fun View.processSolriniaViews(context: Context) {
    processViewHierarchy(this, context)
}

/**
 * Enables automatic processing of sb- attributes after inflation.
 * Call this in your Activity's onCreate() BEFORE setContentView().
 *
 * Example:
 * ```
 * override fun onCreate(savedInstanceState: Bundle?) {
 *     enableSolriniaViews()
 *     super.onCreate(savedInstanceState)
 *     setContentView(R.layout.activity_main)
 * }
 * ```
 */
fun Activity.enableSolriniaViews() {
    val inflater: LayoutInflater = layoutInflater
    // Only set if not already set
    if (inflater.factory2 == null) {
        // Because factory2 is null at this point, the wrapped original factory is always null.
        inflater.factory2 = SolriniaViewProcessor.Factory(inflater.factory2)
    }

    // A LayoutInflater takes one factory only, so the legacy Factory of install(Activity) is not
    // added beside factory2.
    SolriniaViewProcessor.install(applicationContext)
}

/**
 * Recursively processes a view hierarchy and applies solrinia translation
 * to any TextView whose tag starts with "solrinia:".
 */
private fun processViewHierarchy(view: View, context: Context) {
    if (view is TextView) {
        // The key is the part of the tag after "solrinia:"
        val key = view.tag?.toString()?.takeIf { it.startsWith("solrinia:") }
            ?.substringAfter("solrinia:")

        if (key != null) {
            // Current text serves as the default
            SolriniaViewProcessor.applySolriniaText(view, key, null, view.text?.toString() ?: "", reactive = true)
        }
    }

    // Recursively process children
    if (view is ViewGroup) {
        for (i in 0 until view.childCount) {
            processViewHierarchy(view.getChildAt(i), context)
        }
    }
}

/**
 * Applies solrinia translation to a TextView.
 * Launches a coroutine to collect translations reactively.
 */
private fun applySolriniaToTextView(
    textView: TextView,
    key: String,
    lang: String?,
    defaultText: String,
    reactive: Boolean,
    context: Context
) {
    val locale = lang ?: StringProvider.deviceLocale()

    // Nothing is applied unless reactive is true and StringProvider is initialized; otherwise the
    // view keeps whatever text it was inflated with.
    if (reactive && StringProvider.isInitialized()) {
        // Launch coroutine on UI thread for reactive translation
        textView.post {
            val lifecycleOwner = ViewTreeLifecycleOwner.get(textView)

            lifecycleOwner?.lifecycleScope?.launch {
                try {
                    // collectLatest cancels the handling of an older value when a newer one
                    // arrives, so the text always reflects the latest emission.
                    StringProvider.getFlow(key, locale).collectLatest { translationValue ->
                        if (translationValue.isNotEmpty() && !translationValue.startsWith("??")) {
                            textView.text = translationValue
                        } else {
                            // The fallback order is: the flow value, then the raw lookup, then the
                            // caller's default, and finally the flow value itself, even when it is
                            // empty or starts with "??".
                            val fallback = StringProvider.get(key, locale, true)
                            textView.text = if (fallback.isNotEmpty() && !fallback.startsWith("??")) {
                                fallback
                            } else if (defaultText.isNotEmpty()) {
                                defaultText
                            } else {
                                translationValue
                            }
                        }
                    }
                } catch (e: CancellationException) {
                    // Expected when view is destroyed/recreated - rethrow
                    SolriniaLogger.d("View lifecycle ended for key $key (expected)")
                    // Rethrown so that lifecycle cancellation still ends the coroutine instead of
                    // being handled by the generic catch below.
                    throw e
                } catch (e: Exception) {
                    SolriniaLogger.e("Error loading key $key: ${e.message}", e)
                    // An empty defaultText here clears the view's text.
                    textView.text = defaultText
                }
            }
        }
    }
}
