package com.solrinia.sdk.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewTreeLifecycleOwner
import com.solrinia.sdk.StringProvider
import com.solrinia.sdk.utils.SolriniaLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * View processor for sb-* attributes on TextViews.
 *
 * Example usage:
 * ```xml
 * <TextView sb-text="welcome_header" />
 * <TextView sb-text="welcome_header" sb-lang="fr" />
 * ```
 */
object SolriniaViewProcessor {

	private const val SB_TEXT = "sb-text"
	private const val SB_LANG = "sb-lang"
	private const val SOLRINIA_NAMESPACE = "http://schemas.android.com/apk/res-auto"

	/**
	 * Factory that processes sb- attributes during layout inflation.
	 *
	 * Example:
	 * ```
	 * layoutInflater.factory2 = SolriniaViewProcessor.Factory(layoutInflater.factory2)
	 * ```
	 */
	class Factory(private val originalFactory: LayoutInflater.Factory2?) : LayoutInflater.Factory2 {

		override fun onCreateView(
			parent: View?,
			name: String,
			context: Context,
			attrs: AttributeSet
		): View? {
			// Let original factory create the view first
			val view = originalFactory?.onCreateView(parent, name, context, attrs)
				?: createViewFromTag(context, name, attrs)

			// Only process TextViews
			if (view !is TextView) return view

			// Extract sb- attributes
			val sbText = attrs.getAttributeValue(SOLRINIA_NAMESPACE, SB_TEXT)
			val sbLang = attrs.getAttributeValue(SOLRINIA_NAMESPACE, SB_LANG)

			// If sb-text is present, apply solrinia configuration
			if (sbText != null) {
				applySolriniaToTextView(view, sbText, sbLang, "", reactive = false, context)
			}

			return view
		}

		override fun onCreateView(
			name: String,
			context: Context,
			attrs: AttributeSet
		): View? {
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
				// Returns null when no factory2 is set, which lets the inflater create the view
				// itself.
				val view = activity.layoutInflater.factory2?.onCreateView(null, name, context, attrs)
				if (view is TextView) {
					val sbText = attrs.getAttributeValue(SOLRINIA_NAMESPACE, "sb-text")
					if (sbText != null) {
						val sbLang = attrs.getAttributeValue(SOLRINIA_NAMESPACE, "sb-lang")
						applySolriniaToTextView(view, sbText, sbLang, "", reactive = false, context)
					}
				}
				return view
			}
		}
		activity.layoutInflater.factory = factory
	}

	/**
	 * Class.forName needs a fully qualified name, so short tags like "TextView" fail here and
	 * return null, leaving creation to the inflater.
	 */
	private fun createViewFromTag(context: Context, name: String, attrs: AttributeSet): View? {
		return try {
			// Instantiate the view class by reflection
			val constructor = Class.forName(name).getConstructor(Context::class.java, AttributeSet::class.java)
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

	SolriniaViewProcessor.install(this)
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
			applySolriniaToTextView(view, key, null, view.text?.toString() ?: "", reactive = true, context = context)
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
							val fallback = StringProvider.get(key, locale, raw = true)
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
