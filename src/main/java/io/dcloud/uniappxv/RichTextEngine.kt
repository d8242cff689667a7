/*
 * Wraps one RichTextEngineView for the host. Style changes are merged into a copy of the engine's
 * style config, HTML goes to setHtmlContent, and the host's height, link, image click and image
 * load listeners are adapted to the engine's callbacks. Each call goes through view.engine, so
 * once the view has closed its engine calls do nothing or give a default. Reflection on the view's
 * class finds the update-analysis methods, the engine field and boolean setters, each null or
 * false when absent. RichTextEngineFactory builds the pair.
 */
package io.dcloud.uniappxv

import android.content.Context
import android.content.Intent
import android.net.Uri
import io.dcloud.uniapp.richtext.RichTextEngineView
import io.dcloud.uniapp.richtext.RichTextImageClickedCallback
import io.dcloud.uniapp.richtext.RichTextImageRequestCallback
import io.dcloud.uniapp.richtext.RichTextImageRequestResult
import java.lang.reflect.Field
import java.lang.reflect.Method
import kotlin.math.ceil

/** A RichTextView's hold on one engine view: styles, content and listeners go to the engine the view owns. */
class RichTextEngine(val view: RichTextEngineView) {
    /**
     * The view's runtime class; all reflective lookups go through it.
     */
    val engineClass: Class<*> = view.javaClass
    var closed = false
    /**
     * Public methods taking two Strings, found by name; null when the class has none.
     */
    val reloadMethod: Method? = stringPairMethod("analyzeHtmlUpdate")
    val canReuseMethod: Method? = stringPairMethod("isStreamingAppendHtml")
    /**
     * The view's public engine field; null when absent.
     */
    val layoutResultField: Field? = runCatching { engineClass.getField("engine") }.getOrNull()
    private val density = view.resources.displayMetrics.density

    private fun stringPairMethod(name: String) =
        runCatching { engineClass.getMethod(name, String::class.java, String::class.java) }.getOrNull()

    /**
     * A null argument keeps the current value; the others replace fields in a copy of the style
     * config.
     */
    fun applyStyle(
        fontFamiliesValue: Array<String>? = null,
        fontSizeValue: Float? = null,
        lineHeightValue: Float? = null,
        lineHeightRelativeValue: Boolean? = null,
        defaultTextColorValue: Long? = null,
        backgroundColorValue: Long? = null,
        selectable: Boolean? = null,
        externalSelection: Boolean? = null,
        isDarkTheme: Boolean? = null,
    ) {
        // Selection settings reach the view even when its engine is closed; only the style part
        // then stops.
        selectable?.let { view.setSelectable(it) }
        externalSelection?.let { view.externalSelection = it }
        val engine = view.engine ?: return
        val style = engine.getStyleConfig()
        engine.setStyleConfig(
            style.copy(
                fontFamilies = fontFamiliesValue ?: style.fontFamilies,
                baseFontSize = fontSizeValue ?: style.baseFontSize,
                lineHeight = lineHeightValue ?: style.lineHeight,
                lineHeightIsMultiplier = lineHeightRelativeValue ?: style.lineHeightIsMultiplier,
                defaultTextColor = defaultTextColorValue ?: style.defaultTextColor,
                backgroundColor = backgroundColorValue ?: style.backgroundColor,
                prefersDarkTheme = isDarkTheme ?: style.prefersDarkTheme,
            )
        )
        view.invalidate()
    }

    fun load(html: String) {
        view.engine?.setHtmlContent(html)
        view.invalidate()
    }

    /**
     * False when the engine is closed or its max scroll is 0.
     */
    fun isScrollable(): Boolean = (view.engine?.maxScrollY() ?: 0f) > 0f

    fun refreshPresentation() {
        view.engine?.markAllTilesDirty()
        view.invalidate()
    }

    fun setPendingState(pending: Boolean) {
        view.pendingState = pending
    }

    /** Calls the view's boolean setter of that name; false when it has none. */
    fun invokeBooleanSetter(name: String, value: Boolean): Boolean {
        // Looks for a setter taking a primitive boolean; true means it exists, even if the quiet
        // call itself fails.
        val method = runCatching { engineClass.getMethod(name, java.lang.Boolean.TYPE) }.getOrNull() ?: return false
        ReflectUtils.invokeQuietly(method, view, value)
        return true
    }

    /** The engine reports dp; the listener gets pixels. */
    fun setOnContentHeightChangedListener(listener: (Int) -> Unit) {
        // Rounded up: 120.3 dp at density 3 is 360.9, so 361 px.
        view.engine?.setHeightChangedCallback { listener(ceil(it * density).toInt()) }
    }

    /** A link the listener does not handle opens in the system. */
    fun setOnLinkClickListener(listener: ((String) -> Boolean)?) {
        // A listener returning true consumes the link; otherwise, or with no listener, the system
        // opens it in a new task, and failures such as no app for the URI are ignored.
        view.engine?.setLinkClickedCallback { href ->
            if (listener?.invoke(href) != true) {
                runCatching { view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(href)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
        }
    }

    fun setOnImageClickListener(listener: ((String) -> Unit)?) {
        // A null listener removes the engine's image click callback.
        view.engine?.setImageClickedCallback(listener?.let { RichTextImageClickedCallback { src -> it(src) } })
    }

    /** The engine asks for each image; the loader's answer reaches it on the main thread. */
    fun setImageLoader(loader: ImageLoader?) {
        // Every request is accepted at once. The loader may answer on any thread, so the result is
        // posted to the main thread, where the engine is looked up again in case the view closed
        // it meanwhile. A null bitmap counts as a failure, and pending image updates are flushed
        // after each answer.
        view.engine?.setImageRequestCallback(loader?.let {
            RichTextImageRequestCallback { url ->
                it.load(url) { bitmap ->
                    view.post {
                        view.engine?.run {
                            if (bitmap != null) onImageBitmapReady(url, bitmap) else onImageFailed(url, "image not loaded")
                            flushPendingImageUpdates()
                        }
                        view.invalidate()
                    }
                }
                RichTextImageRequestResult(true)
            }
        })
    }

    /** Detaches the host's listeners; the view closes the engine. */
    fun release() {
        // The engine stays open; only the host's callbacks are cleared.
        view.engine?.run {
            setHeightChangedCallback(null)
            setLinkClickedCallback(null)
            setImageClickedCallback(null)
            setImageRequestCallback(null)
        }
    }
}

object RichTextEngineFactory {
    /** Null when the engine view or its native library cannot be had. */
    fun create(context: Context): RichTextEngine? = runCatching { RichTextEngine(RichTextEngineView(context)) }.getOrNull()
}
