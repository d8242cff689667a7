/*
 * Wraps a rich-text engine view inside a FrameLayout and drives it from an external layout system.
 * Style setters normalize CSS-like values, cache them and push changed ones to the engine;
 * bindEngine replays the whole cache onto any newly created engine. loadContent and loadHtml feed
 * HTML to the engine and read back a content height, which applyLayout uses to size this view
 * before it notifies a listener and registers with the nearest RichTextContainer ancestor.
 * Recycling goes through suspendRecycled and resumeRecycled, which call optional engine methods by
 * reflection. Touch handling shares the dragging and scrollConsumed flags between
 * dispatchTouchEvent, canScrollVertically and scrollTo.
 */
package io.dcloud.uniappxv

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.FrameLayout
import io.dcloud.uniappxv.runtime.RichTextSelectionCopyContent
import io.dcloud.uniappxv.runtime.RichTextSelectionRect
import io.dcloud.uniappxv.runtime.UniCSSLineHeightType
import io.dcloud.uniappxv.runtime.UniCSSUnitValue
import io.dcloud.uniappxv.utils.ValueHelper
import java.lang.ref.WeakReference
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil

class RichTextView(context: Context) : FrameLayout(context), LayoutHost, TransformHost {

    companion object {
        const val INITIAL_STATE = 0

        /** Trims a font family name and strips one pair of matching quotes; blank names yield null. */
        @JvmStatic
        fun normalizeFontFamily(value: String): String? {
            val trimmed = value.trim()
            if (trimmed.isEmpty()) return null
            if (trimmed.length >= 2) {
                val first = trimmed.first()
                val last = trimmed.last()
                // Only matching pairs are stripped: "'Noto Sans'" gives Noto Sans, "'abc\"" stays
                // as written, and "''" gives null because nothing is left inside.
                if (first == '\'' && last == '\'' || first == '"' && last == '"') {
                    val inner = trimmed.substring(1, trimmed.length - 1).trim()
                    return if (inner.isNotEmpty()) inner else null
                }
            }
            return trimmed
        }

        /**
         * Unit codes follow the string parser in applyLineHeight: 2 px, 3 rpx, 4 percent, 5 em, 6
         * rem, 0 unitless. A relative result (true) is a multiple of the font size, and an
         * absolute one is a length. Negative, NaN or infinite values and unknown units give null.
         */
        @JvmStatic
        fun toLineHeight(value: UniCSSUnitValue): LineHeightValue? {
            return when (value.unit) {
                2 -> nonNegativeOrNull(value.value)?.let { LineHeightValue(it, false) }
                3 -> {
                    // The rpx value is converted on a 750 base first, and that result is discarded
                    // when the raw value is negative or not finite.
                    val converted = LineHeightValue(ValueHelper.value2dip(ValueHelper.rpx2px(value.value, 750f)), false)
                    if (nonNegativeOrNull(value.value) != null) converted else null
                }
                // Percent becomes a relative factor: 150 gives 1.5.
                4 -> nonNegativeOrNull(value.value)?.let { LineHeightValue(it / 100f, true) }
                0, 5 -> nonNegativeOrNull(value.value)?.let { LineHeightValue(it, true) }
                // Rem uses a fixed root size of 16, so 2 gives an absolute 32.
                6 -> nonNegativeOrNull(value.value)?.let { LineHeightValue(it * 16f, false) }
                else -> null
            }
        }

        /**
         * Written as !(value < 0f), so zero and negative zero both pass, and isFinite rejects NaN
         * and infinities.
         */
        @JvmStatic
        fun nonNegativeOrNull(value: Float): Float? =
            if (value.isFinite() && !(value < 0f)) value else null
    }

    /**
     * Cached style state. Each setter compares against it to skip unchanged values, and bindEngine
     * replays all of it onto a new engine.
     */
    private var fontFamilies: Array<String> = arrayOf("sans-serif")
    private var fontSize: Float = 16f
    private var lineHeight: Float = 1.5f
    private var lineHeightRelative: Boolean = true
    private var lineHeightStyle: Any = UniCSSLineHeightType.Normal
    /**
     * Colors are kept as unsigned 32-bit ARGB in a Long; the default is opaque black.
     */
    private var defaultTextColor: Long = 0xFF000000L
    private var backgroundColor: Long = 0L
    private var imageLoader: ImageLoader? = null
    /**
     * When non-null, bindEngine switches off the engine's own selection and enables external
     * selection.
     */
    var selectionConfig: SelectionConfig? = null
    private var onLinkClickListener: ((String) -> Boolean)? = null
    private var onImageClickListener: ((String) -> Unit)? = null

    private var darkThemeEnabled: Boolean = false

    /**
     * These are read only by bindEngine, which passes them to the engine by reflection; null
     * colors are not sent.
     */
    var selectable: Boolean = false
    var pendingState: Boolean = false
    var selectionBackgroundColor: Long? = null
    var selectionHandleColor: Long? = null
    /**
     * Minimum movement in pixels before a move counts as a drag.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
    private var touchDownX = 0f
    private var touchDownY = 0f
    private var dragging = false
    private val visibleRect = Rect()
    /**
     * Set when canScrollVertically claims a scroll; scrollTo then swallows the next call and
     * clears it.
     */
    private var scrollConsumed = false

    /**
     * Created lazily by the transformSpec getter.
     */
    private var transformSpecHolder: UniTransformSpec? = null

    override var transform: UniTransformSpec
        get() = transformSpec
        set(value) {
            // Hands the value to TransformHost's own setter, then refreshes the engine
            // presentation and redraws this view.
            super<TransformHost>.transform = value
            engine?.refreshPresentation()
            invalidate()
        }

    override var transformSpec: UniTransformSpec
        get() = transformSpecHolder ?: UniTransformSpec().also { transformSpecHolder = it }
        set(value) {
            transformSpecHolder = value
        }

    override var zIndex = 0

    /**
     * Set only by destroy; once true, the lifecycle and loading methods return early.
     */
    var destroyed = false
        private set

    override fun onChildChanged(view: View, index: Int) {}

    /**
     * A direction of 0, a missing engine, or content that cannot scroll falls through to the
     * default check.
     */
    override fun canScrollVertically(direction: Int): Boolean {
        val engine = this.engine
        if (direction != 0 && engine != null && engine.isScrollable()) {
            // While dragging, let the parent scroll if this view is still clipped in that direction.
            val clippedAtEdge = dragging && getLocalVisibleRect(visibleRect) && visibleRect.height() > 0 &&
                (if (direction < 0) {
                    // Example: if the view's top 100 px are scrolled out of sight with paddingTop
                    // 0, visibleRect.top is 100, so an upward drag goes to the parent first.
                    visibleRect.top > paddingTop
                } else {
                    visibleRect.bottom < height - paddingBottom
                })
            if (!clippedAtEdge) {
                // Claims the scroll, so scrollTo ignores the next offset request for this view.
                scrollConsumed = true
                return true
            }
        }
        scrollConsumed = false
        return super.canScrollVertically(direction)
    }

    /**
     * Cancels any queued layoutRunnable, then resumes only a suspended, live view.
     */
    fun resumeRecycled() {
        removeCallbacks(layoutRunnable)
        if (destroyed || !suspended) return
        suspended = false
        engine?.let { target ->
            val resume = runCatching { target.engineClass.getMethod("resumeFromRecycle") }.getOrNull()
            if (resume != null) {
                ReflectUtils.invokeQuietly(resume, target.view)
            } else {
                // Fallback: switches the engine's release-on-detach setting back on.
                ReflectUtils.callMethod(target.engineClass, target.view, "setReleasesNativeEngineOnDetach", java.lang.Boolean.TYPE, true)
            }
        }
        if (pendingContentRestore) {
            val content = restoreContent
            // The restore fields are cleared before loadContent runs, so the stored content is
            // restored once.
            pendingContentRestore = false
            restoreContent = ""
            loadContent(content)
        }
    }

    /**
     * Mirror of resumeRecycled. It prefers suspendForRecycle and otherwise turns off the engine's
     * release-on-detach setting.
     */
    fun suspendRecycled() {
        if (destroyed || suspended) return
        suspended = true
        engine?.let { target ->
            val suspend = runCatching { target.engineClass.getMethod("suspendForRecycle") }.getOrNull()
            if (suspend != null) {
                ReflectUtils.invokeQuietly(suspend, target.view)
            } else {
                ReflectUtils.callMethod(target.engineClass, target.view, "setReleasesNativeEngineOnDetach", java.lang.Boolean.TYPE, false)
            }
        }
    }

    /**
     * Safe to call twice, because the destroyed flag makes the second call return. It clears
     * content and recycling state, cancels both posted runnables, unregisters from containers,
     * then releases, detaches and closes the engine.
     */
    override fun destroy() {
        if (destroyed) return
        destroyed = true
        htmlContent = null
        loadedContent = null
        contentPending = false
        suspended = false
        pendingContentRestore = false
        restoreContent = ""
        recyclingStateProvider = null
        removeCallbacks(layoutRunnable)
        deferredContent = null
        if (deferredLoadScheduled) {
            deferredLoadScheduled = false
            removeCallbacks(deferredLoadRunnable)
        }
        // Walks up the parent chain to the nearest RichTextContainer, if any.
        var currentContainer: RichTextContainer? = null
        var current: ViewParent? = parent
        while (current != null) {
            if (current is RichTextContainer) {
                currentContainer = current
                break
            }
            current = current.parent
        }
        val previousContainer = containerRef?.get()
        currentContainer?.unregister(this)
        // The recorded container may differ from the current ancestor if the view moved, so both
        // are unregistered.
        if (previousContainer != null && previousContainer !== currentContainer) previousContainer.unregister(this)
        containerRef = null
        contentLayoutHeightListener = null
        engine?.let { target ->
            target.release()
            if (target.view.parent === this) removeView(target.view)
            // The closed flag limits the reflective close to once per engine; setPadding checks
            // the same flag.
            if (!target.closed) {
                target.closed = true
                ReflectUtils.callMethod(target.engineClass, target.view, "close")
            }
        }
        engine = null
        parentView = null
        realParentView = null
    }

    /**
     * Records the raw down position and, while content can scroll, marks a drag once movement
     * passes the slop on either axis. Example: with slop 8, a move of 5 px across and 10 px down
     * sets dragging.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchDownX = ev.rawX
                touchDownY = ev.rawY
                dragging = false
                scrollConsumed = false
            }
            MotionEvent.ACTION_MOVE -> {
                val engine = this.engine
                if (!dragging && engine != null && engine.isScrollable()) {
                    val dx = abs(ev.rawX - touchDownX)
                    val dy = abs(ev.rawY - touchDownY)
                    dragging = dx > touchSlop || dy > touchSlop
                }
            }
        }
        // Children and canScrollVertically see the current drag state during this event; it is
        // reset only after dispatch ends a gesture.
        val consumed = super.dispatchTouchEvent(ev)
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            dragging = false
            scrollConsumed = false
        }
        return consumed
    }


    /**
     * The factory may return null, so every use checks for null. setPadding replaces the engine
     * and destroy clears it.
     */
    var engine: RichTextEngine? = RichTextEngineFactory.create(context)
        private set

    private val deferredLoadRunnable = Runnable { loadDeferredContent() }

    override var parentView: GroupLayoutNode? = null

    override var realParentView: ViewGroup? = null

    override val isFixed: Boolean
        get() = fixed

    /**
     * Reads the engine's selection object through reflective getters. Missing text becomes an
     * empty string and missing flags become false; with no engine or no selection the default
     * object is returned.
     */
    val selectionCopyContent: RichTextSelectionCopyContent
        get() {
            val target = engine ?: return RichTextSelectionCopyContent()
            val content = ReflectUtils.callMethod(target.engineClass, target.view, "getSelectionCopyContent")
                ?: return RichTextSelectionCopyContent()
            val plainText = ReflectUtils.callMethod(content.javaClass, content, "getPlainText")?.toString().orEmpty()
            val htmlFragment = ReflectUtils.callMethod(content.javaClass, content, "getHtmlFragment")?.toString().orEmpty()
            val hasTable = ReflectUtils.callMethod(content.javaClass, content, "getHasTable") as? Boolean ?: false
            val hasImage = ReflectUtils.callMethod(content.javaClass, content, "getHasImage") as? Boolean ?: false
            return RichTextSelectionCopyContent(plainText, htmlFragment, hasTable, hasImage)
        }

    /**
     * Each item must yield four numeric coordinates; null items or items with any unreadable
     * coordinate are dropped. A result that is not an Iterable gives an empty list.
     */
    val selectionRects: List<RichTextSelectionRect>
        get() {
            val target = engine ?: return emptyList()
            val rects = ReflectUtils.callMethod(target.engineClass, target.view, "getSelectionRects") as? Iterable<*>
                ?: return emptyList()
            return rects.mapNotNull { rect ->
                val item = rect ?: return@mapNotNull null
                val left = ReflectUtils.callMethod(item.javaClass, item, "getLeft")
                    ?.let { ReflectUtils.toFloatOrNull(it) } ?: return@mapNotNull null
                val top = ReflectUtils.callMethod(item.javaClass, item, "getTop")
                    ?.let { ReflectUtils.toFloatOrNull(it) } ?: return@mapNotNull null
                val right = ReflectUtils.callMethod(item.javaClass, item, "getRight")
                    ?.let { ReflectUtils.toFloatOrNull(it) } ?: return@mapNotNull null
                val bottom = ReflectUtils.callMethod(item.javaClass, item, "getBottom")
                    ?.let { ReflectUtils.toFloatOrNull(it) } ?: return@mapNotNull null
                RichTextSelectionRect(left, top, right, bottom)
            }
        }

    /**
     * Deferred loads run only while this still equals the queued value, and non-blank content
     * makes a zero height count as not ready.
     */
    var htmlContent: String? = null

    /**
     * Last HTML passed to loadHtml. loadContent compares against it to skip repeats and passes it
     * as the previous content for reuse checks.
     */
    var loadedContent: String? = null

    /**
     * True after non-empty HTML was loaded into an existing engine; setPadding uses it to decide
     * whether to rebuild the engine.
     */
    var contentPending = false

    /**
     * True only while engine.load runs, so height callbacks fired during the load are ignored;
     * loadHtml reads the height itself afterwards.
     */
    var loadingContent = false

    /**
     * Newest content waiting for deferredLoadRunnable; loadContent overwrites it while a load is
     * queued.
     */
    var deferredContent: String? = null

    var deferredLoadScheduled = false

    var suspended = false
        private set

    var pendingContentRestore = false

    var restoreContent: String = ""

    /**
     * When it returns true at attach or detach, the view suspends the engine instead of following
     * the normal path.
     */
    var recyclingStateProvider: (() -> Boolean)? = null

    /**
     * Posted on the next animation frame when the view is attached while recycling. It is
     * cancelled on detach, on destroy and in resumeRecycled.
     */
    val layoutRunnable = RecycleResumeRunnable(this)

    var layoutScheduled = false

    /**
     * Coalesces requests so that at most one attachToContainer post is pending.
     */
    fun scheduleContainerUpdate() {
        if (layoutScheduled) return
        layoutScheduled = true
        post(::attachToContainer)
    }

    /**
     * Clears the flag first so a later request can post again. A destroyed or detached view does
     * not register.
     */
    private fun attachToContainer() {
        layoutScheduled = false
        if (destroyed || !isAttachedToWindow) return
        var currentContainer: RichTextContainer? = null
        var current: ViewParent? = parent
        while (current != null) {
            if (current is RichTextContainer) {
                currentContainer = current
                break
            }
            current = current.parent
        }
        val previousContainer = containerRef?.get()
        if (previousContainer != null && previousContainer !== currentContainer) {
            previousContainer.unregister(this)
        }
        if (currentContainer == null) {
            containerRef = null
        } else {
            containerRef = WeakReference(currentContainer)
            currentContainer.register(this)
        }
    }

    /**
     * Held weakly, so this reference alone does not keep the container reachable.
     */
    var containerRef: WeakReference<RichTextContainer>? = null

    private var fixed: Boolean = false

    /**
     * Bounds given by setLayoutSize. measuredBounds holds the same box with its height replaced by
     * the content height in applyLayout.
     */
    var layoutBounds: LayoutBounds? = null

    var measuredBounds: LayoutBounds? = null

    override var skewMatrix: Matrix? = null

    /**
     * Content height in pixels, without padding; it is meaningful only while hasContentHeight is
     * true.
     */
    var contentHeightPx = 0

    var hasContentHeight = false

    /**
     * Null until a height is known, and also when that height is 0 while the content is not blank.
     * Example: content 200 with padding 10 and 10 gives 220.
     */
    val contentLayoutHeightPx: Int?
        get() = if (!hasContentHeight || contentHeightPx == 0 && htmlContent?.isBlank() == false) null else
            (contentHeightPx + paddingTop + paddingBottom).coerceAtLeast(0)

    var contentLayoutHeightListener: ((Int) -> Unit)? = null

    /**
     * Prefers the content-adjusted bounds over the raw layout bounds.
     */
    override val layoutSize: LayoutBounds?
        get() = measuredBounds ?: layoutBounds

    val lineHeightStyleValue: Any
        get() = lineHeightStyle

    override fun onAttachedToWindow() {
        // The provider is read before super, so the engine is suspended before the attach reaches
        // it. A suspended view then resumes on the next frame if it is recycling, or at once
        // otherwise.
        val recycling = recyclingStateProvider?.invoke() == true
        if (recycling) suspendRecycled()
        super.onAttachedToWindow()
        if (suspended) {
            if (recycling) {
                removeCallbacks(layoutRunnable)
                postOnAnimation(layoutRunnable)
            } else {
                resumeRecycled()
            }
        }
        // Registration with a container waits until the layout system has given bounds.
        if (layoutBounds != null) scheduleContainerUpdate()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(layoutRunnable)
        // The view is unregistered from containers before super detaches it.
        if (recyclingStateProvider?.invoke() == true) suspendRecycled()
        var currentContainer: RichTextContainer? = null
        var current: ViewParent? = parent
        while (current != null) {
            if (current is RichTextContainer) {
                currentContainer = current
                break
            }
            current = current.parent
        }
        val previousContainer = containerRef?.get()
        currentContainer?.unregister(this)
        if (previousContainer != null && previousContainer !== currentContainer) previousContainer.unregister(this)
        containerRef = null
        super.onDetachedFromWindow()
    }

    /**
     * The engine view always fills this box from 0,0 at the exact size; padding is forwarded to
     * the engine view rather than applied here.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        engine?.view?.let { view ->
            val childWidth = (right - left).coerceAtLeast(0)
            val childHeight = (bottom - top).coerceAtLeast(0)
            view.measure(
                MeasureSpec.makeMeasureSpec(childWidth.coerceAtLeast(0), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(childHeight.coerceAtLeast(0), MeasureSpec.EXACTLY)
            )
            view.layout(0, 0, childWidth, childHeight)
        }
        if (changed) scheduleContainerUpdate()
    }

    /**
     * Uses the size of each spec whatever its mode and gives the engine view exactly that size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        engine?.view?.measure(
            MeasureSpec.makeMeasureSpec(width.coerceAtLeast(0), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height.coerceAtLeast(0), MeasureSpec.EXACTLY)
        )
        setMeasuredDimension(width, height)
    }

    /**
     * Swallows one offset request after canScrollVertically claimed the gesture, and resets the
     * flag so the following call goes through.
     */
    override fun scrollTo(x: Int, y: Int) {
        if (scrollConsumed) {
            val engine = this.engine
            if (engine != null && engine.isScrollable()) {
                scrollConsumed = false
                return
            }
        }
        super.scrollTo(x, y)
    }

    fun setDarkThemeEnabled(enabled: Boolean) {
        if (darkThemeEnabled == enabled) return
        darkThemeEnabled = enabled
        val target = engine ?: return
        // Tries two reflective setters in turn and falls back to applyStyle only when neither
        // reports success.
        if (!target.invokeBooleanSetter("setDarkThemeEnabled", enabled) &&
            !target.invokeBooleanSetter("setPrefersDarkTheme", enabled)
        ) {
            target.applyStyle(isDarkTheme = enabled)
        }
    }

    fun setDefaultTextColor(value: Any?) {
        // The mask makes the color unsigned: opaque black as an Int, -16777216, becomes
        // 4278190080, so cache comparisons and engine values never carry a sign.
        val color = ValueHelper.valueToColor(value, android.graphics.Color.BLACK).toLong() and 0xffffffffL
        if (defaultTextColor == color) return
        defaultTextColor = color
        val target = engine ?: return
        target.applyStyle(defaultTextColorValue = color)
    }

    override fun setFixed(value: Boolean) {
        fixed = value
    }

    /**
     * Arrays and iterables are normalized item by item; any other value is parsed as a
     * comma-separated CSS list. Example: "Foo, 'Bar, Baz'" gives Foo and Bar, Baz. null gives an
     * empty list, which becomes sans-serif.
     */
    fun setFontFamily(value: Any?) {
        val families: List<String> = when (value) {
            null -> emptyList()
            is Array<*> -> value.mapNotNull { normalizeFontFamily(it?.toString() ?: "") }
            is Iterable<*> -> value.mapNotNull { normalizeFontFamily(it?.toString() ?: "") }
            else -> {
                // Split on commas that are not inside quotes.
                val text = value.toString()
                val parts = ArrayList<String>()
                val builder = StringBuilder()
                var quote: Char? = null
                for (ch in text) {
                    // Quote characters stay in the part so normalizeFontFamily can strip them
                    // later; the other kind of quote inside an open quote is plain text.
                    if (ch != '\'' && ch != '"') {
                        if (ch == ',' && quote == null) {
                            parts.add(builder.toString())
                            builder.clear()
                        } else {
                            builder.append(ch)
                        }
                    } else {
                        if (quote == null) {
                            quote = ch
                        } else if (quote == ch) {
                            quote = null
                        }
                        builder.append(ch)
                    }
                }
                parts.add(builder.toString())
                parts.mapNotNull { normalizeFontFamily(it) }
            }
        }
        val nextFamilies = families.ifEmpty { listOf("sans-serif") }.toTypedArray()
        // contentEquals compares element by element, so an identical list makes no engine call.
        if (fontFamilies.contentEquals(nextFamilies)) return
        fontFamilies = nextFamilies
        val target = engine ?: return
        target.applyStyle(fontFamiliesValue = nextFamilies)
    }

    fun setFontSize(value: Any?) {
        // Numbers are taken as unit 2, strings are parsed with 16 as the fallback, and anything
        // else becomes 16.
        val resolved = when (value) {
            is UniCSSUnitValue -> value
            is Number -> UniCSSUnitValue(value.toFloat(), 2)
            is String -> ValueHelper.parseUniCSSUnitValue(value, 16f)
            else -> UniCSSUnitValue(16f, 2)
        }
        val next = when (resolved.unit) {
            // Units 0 and 2 are used as they are.
            0 -> resolved.value
            2 -> resolved.value
            3 -> ValueHelper.value2dip(ValueHelper.rpx2px(resolved.value, 750f))
            // Percent, em and rem are relative to the default 16, so applying one twice gives the
            // same size; for example, 150% gives 24.
            4 -> resolved.value * 16f / 100f
            5 -> resolved.value * 16f
            6 -> resolved.value * 16f
            else -> 16f
        }.let { if (it.isFinite() && it > 0f) it else 16f }
        if (fontSize == next) return
        fontSize = next
        val target = engine ?: return
        target.applyStyle(fontSizeValue = next)
    }

    /**
     * Stored for bindEngine, which passes only a non-null loader to a new engine.
     */
    fun setImageLoader(loader: ImageLoader?) {
        imageLoader = loader
        engine?.setImageLoader(loader)
    }

    /**
     * On the first call, or when the width or height changes, lays out this view and its engine
     * view at the given bounds. applyLayout then corrects the height to the content. Example:
     * bounds 100 high with content 300 high ends up laid out at 300.
     */
    override fun setLayoutSize(bounds: LayoutBounds) {
        val oldBounds = layoutBounds
        val measureChanged = oldBounds == null || bounds.width != oldBounds.width
        val heightChanged = oldBounds == null || bounds.height != oldBounds.height
        layoutBounds = bounds
        if (measureChanged || heightChanged) {
            measuredBounds = bounds
            setMeasuredDimension(
                resolveSizeAndState(bounds.width, MeasureSpec.UNSPECIFIED, 0),
                resolveSizeAndState(bounds.height, MeasureSpec.UNSPECIFIED, 0)
            )
            layout(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height)
            engine?.view?.let { view ->
                val childWidth = bounds.width.coerceAtLeast(0)
                val childHeight = bounds.height.coerceAtLeast(0)
                view.measure(
                    MeasureSpec.makeMeasureSpec(childWidth.coerceAtLeast(0), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight.coerceAtLeast(0), MeasureSpec.EXACTLY)
                )
                view.layout(0, 0, childWidth, childHeight)
            }
        }
        applyLayout()
    }

    fun setOnContentLayoutHeightChangedListener(listener: ((Int) -> Unit)?) {
        contentLayoutHeightListener = listener
    }

    fun setOnImageClickListener(listener: ((String) -> Unit)?) {
        onImageClickListener = listener
        engine?.setOnImageClickListener(listener)
    }

    fun setOnLinkClickListener(listener: ((String) -> Boolean)?) {
        onLinkClickListener = listener
        engine?.setOnLinkClickListener(listener)
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        // Both flags are computed before super because super updates paddingLeft and the other
        // padding getters.
        val changed = left != paddingLeft || top != paddingTop || right != paddingRight || bottom != paddingBottom
        val horizontalChanged = left != paddingLeft || right != paddingRight
        super.setPadding(left, top, right, bottom)
        var reloadContent: String? = null
        if (horizontalChanged) {
            val content = htmlContent
            val target = engine
            // A width change with loaded content recreates the engine and reloads the content afterwards.
            if (contentPending && content != null && content.isNotEmpty() && target != null) {
                // Clearing contentPending and loadedContent makes loadContent treat the same HTML
                // as new content later.
                contentPending = false; loadedContent = null; target.release()
                if (target.view.parent === this) removeView(target.view)
                if (!target.closed) { target.closed = true; ReflectUtils.callMethod(target.engineClass, target.view, "close") }
                // The new engine fills this view, and bindEngine replays the cached style and
                // listeners onto it.
                engine = RichTextEngineFactory.create(context)?.also {
                    addView(it.view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                    bindEngine(it)
                }
                reloadContent = content
            }
        }
        // Padding is applied inside the engine view, whether it is the old engine or the new one.
        engine?.view?.setPadding(left, top, right, bottom)
        reloadContent?.let {
            // The reload runs on a later loop turn through loadDeferredContent, which drops it if
            // htmlContent changed meanwhile.
            deferredContent = it
            if (!deferredLoadScheduled) { deferredLoadScheduled = true; post(deferredLoadRunnable) }
        }
        // Vertical padding counts toward the content layout height, so any padding change re-runs
        // layout.
        if (changed) applyLayout()
    }

    fun setRichTextBackgroundColor(value: Any?) {
        // Same unsigned masking as the text color, with transparent as the fallback. This sets the
        // engine's background, not the View background.
        val color = ValueHelper.valueToColor(value, android.graphics.Color.TRANSPARENT).toLong() and 0xffffffffL
        if (backgroundColor == color) return
        backgroundColor = color
        val target = engine ?: return
        target.applyStyle(backgroundColorValue = color)
    }

    /**
     * Returns false when the value cannot be parsed or turned into a style value, and true when it
     * was applied or already current. null, a UniCSSLineHeightType, a blank string and "normal"
     * all mean 1.5 times the font size.
     */
    fun applyLineHeight(value: Any?): Boolean {
        val height = when (value) {
            null -> LineHeightValue(1.5f, true)
            is UniCSSLineHeightType -> LineHeightValue(1.5f, true)
            is String -> {
                val trimmed = value.trim()
                if (trimmed.isEmpty() || trimmed.equals("normal", ignoreCase = true)) {
                    LineHeightValue(1.5f, true)
                } else {
                    val lower = trimmed.lowercase(Locale.ROOT)
                    val (number, unitType) = when {
                        // Order matters: "rpx" must be tested before "px", and "rem" before "em".
                        // Examples: "20rpx" gives 20 with unit 3, "150%" gives 1.5 relative, and a
                        // bare "1.2" gives 1.2 relative.
                        lower.endsWith("rpx") -> trimmed.dropLast(3) to 3
                        lower.endsWith("rem") -> trimmed.dropLast(3) to 6
                        lower.endsWith("px") -> trimmed.dropLast(2) to 2
                        lower.endsWith("em") -> trimmed.dropLast(2) to 5
                        lower.endsWith("%") -> trimmed.dropLast(1) to 4
                        else -> trimmed to 0
                    }
                    // A non-numeric number part gives null, and the method then returns false.
                    number.trim().toFloatOrNull()?.let { parsed ->
                        UniCSSUnitValue(parsed, unitType)
                            .takeIf { nonNegativeOrNull(it.value) != null }
                            ?.let { toLineHeight(it) }
                    }
                }
            }
            is UniCSSUnitValue -> toLineHeight(value)
            is Number -> nonNegativeOrNull(value.toFloat())?.let { LineHeightValue(it, true) }
            else -> null
        } ?: return false
        // The raw value is also turned into a style value kept for lineHeightStyleValue; a null
        // result aborts before anything changes.
        val style = LineHeightStyles.toStyleValue(value) ?: return false
        if (
            lineHeight == height.lineHeight &&
            lineHeightRelative == height.relative &&
            lineHeightStyle == style
        ) {
            return true
        }

        lineHeightStyle = style
        lineHeight = height.lineHeight
        lineHeightRelative = height.relative
        // Only the height and its relative flag go to the engine; the style value stays on this
        // view.
        engine?.applyStyle(lineHeightValue = lineHeight, lineHeightRelativeValue = lineHeightRelative)
        return true
    }

    /**
     * Reads the engine's layout result through a reflective field and its contentHeight method,
     * then converts dp to pixels rounding up. Example: 100.2 dp at density 2.75 gives 275.55, so
     * 276. With no engine or no reading, fallbackPx is used.
     */
    fun updateContentHeight(fallbackPx: Int?): Boolean {
        val target = engine
        val contentDp = target?.let {
            it.layoutResultField?.let { field ->
                runCatching { field.get(it.view) }.getOrNull()
            }?.let { layoutResult ->
                ReflectUtils.callMethod(layoutResult.javaClass, layoutResult, "contentHeight")
            }?.let { ReflectUtils.toFloatOrNull(it) }
        }
        val nextPx = if (target == null || contentDp == null || !contentDp.isFinite()) fallbackPx else
            ceil(contentDp.coerceAtLeast(0f) * resources.displayMetrics.density).toInt()
        val nextHeight = nextPx?.coerceAtLeast(0) ?: return false
        // Zero for non-blank content counts as not yet laid out, so the stored height is left
        // unchanged and false is returned.
        if (nextHeight == 0 && htmlContent?.isBlank() == false) return false
        contentHeightPx = nextHeight
        hasContentHeight = true
        return true
    }

    /**
     * Uses the content layout height when known and the given height otherwise. Example: bounds
     * 300 by 100 with content 250 and padding 20 gives a final height of 270.
     */
    fun applyLayout() {
        val bounds = layoutBounds ?: return
        val contentHeight = contentLayoutHeightPx
        val finalHeight = (contentHeight ?: bounds.height).coerceAtLeast(0)
        val finalBounds = bounds.copy(height = finalHeight)
        measuredBounds = finalBounds
        val right = finalBounds.left + finalBounds.width
        val bottom = finalBounds.top + finalBounds.height
        // Re-measures only when the size actually changed.
        if (measuredWidth != finalBounds.width || measuredHeight != finalHeight) {
            setMeasuredDimension(
                resolveSizeAndState(finalBounds.width, MeasureSpec.UNSPECIFIED, 0),
                resolveSizeAndState(finalHeight, MeasureSpec.UNSPECIFIED, 0)
            )
            engine?.view?.measure(
                MeasureSpec.makeMeasureSpec(finalBounds.width.coerceAtLeast(0), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(finalHeight.coerceAtLeast(0), MeasureSpec.EXACTLY)
            )
        }
        // If the position is unchanged, layout() is skipped and only the engine view is re-laid.
        // Otherwise layout() runs and onLayout sizes the engine view.
        if (left == finalBounds.left && top == finalBounds.top && this.right == right && this.bottom == bottom) {
            engine?.view?.let { view ->
                val childWidth = finalBounds.width.coerceAtLeast(0)
                val childHeight = finalHeight.coerceAtLeast(0)
                view.measure(
                    MeasureSpec.makeMeasureSpec(childWidth.coerceAtLeast(0), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight.coerceAtLeast(0), MeasureSpec.EXACTLY)
                )
                view.layout(0, 0, childWidth, childHeight)
            }
        } else {
            layout(finalBounds.left, finalBounds.top, right, bottom)
        }
        if (contentHeight != null) {
            // The listener receives the height including padding, and only when a content height
            // is known.
            contentLayoutHeightListener?.invoke(contentHeight)
        }
        // Registers right away, unlike attachToContainer, which is posted and first checks
        // destroyed and attached.
        var currentContainer: RichTextContainer? = null
        var current: ViewParent? = parent
        while (current != null) {
            if (current is RichTextContainer) {
                currentContainer = current
                break
            }
            current = current.parent
        }
        val previousContainer = containerRef?.get()
        if (previousContainer != null && previousContainer !== currentContainer) {
            previousContainer.unregister(this)
        }
        if (currentContainer == null) {
            containerRef = null
        } else {
            containerRef = WeakReference(currentContainer)
            currentContainer.register(this)
        }
    }

    fun loadContent(value: String) {
        // Skips the load when the value equals the loaded content and contentPending matches its
        // emptiness. Example: "" after "" with nothing pending is skipped, while the same
        // non-empty HTML after setPadding cleared loadedContent is loaded again.
        val replacingContent = value != loadedContent || contentPending != value.isNotEmpty()
        if (!replacingContent) return
        // The engine decides whether the new content can keep the current presentation; otherwise fall back to a prefix check.
        val reusePresentation = loadedContent?.let { previous ->
            engine?.let { target ->
                target.reloadMethod?.let { method ->
                    runCatching { method.invoke(target.view, previous, value) }.getOrNull()?.let { result ->
                        (ReflectUtils.callMethod(result.javaClass, result, "getPreserveHostPresentation")
                            ?: ReflectUtils.callMethod(result.javaClass, result, "isPreserveHostPresentation")) as? Boolean
                            ?: runCatching {
                                // Third way to read the flag after the two getters: the declared
                                // field, read with access forced.
                                val field = result.javaClass.getDeclaredField("preserveHostPresentation")
                                field.isAccessible = true
                                field.get(result) as? Boolean
                            }.getOrNull()
                    }
                } ?: target.canReuseMethod?.let { method ->
                    runCatching { method.invoke(target.view, previous, value) as? Boolean }.getOrNull()
                }
            } ?: (value.length >= previous.length && value.startsWith(previous))
        } == true
        // Without reuse, the view snaps back to the raw layout bounds before loading, so the old
        // content's height does not carry over.
        if (!reusePresentation) {
            layoutBounds?.let { bounds ->
                measuredBounds = bounds
                setMeasuredDimension(
                    resolveSizeAndState(bounds.width, MeasureSpec.UNSPECIFIED, 0),
                    resolveSizeAndState(bounds.height, MeasureSpec.UNSPECIFIED, 0)
                )
                layout(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height)
                engine?.view?.let { view ->
                    val childWidth = bounds.width.coerceAtLeast(0)
                    val childHeight = bounds.height.coerceAtLeast(0)
                    view.measure(
                        MeasureSpec.makeMeasureSpec(childWidth.coerceAtLeast(0), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(childHeight.coerceAtLeast(0), MeasureSpec.EXACTLY)
                    )
                    view.layout(0, 0, childWidth, childHeight)
                }
            }
        }
        // While a deferred load is queued, the posted runnable loads this newest content, so an
        // immediate load here would run twice.
        if (deferredLoadScheduled) deferredContent = value else loadHtml(value, reusePresentation)
    }

    /**
     * Clears the flag and the queued value first, and drops the load if the view is destroyed,
     * nothing is queued, or htmlContent changed meanwhile.
     */
    private fun loadDeferredContent() {
        deferredLoadScheduled = false
        val value = deferredContent
        deferredContent = null
        if (destroyed || value == null || value != htmlContent) return
        loadHtml(value, false)
    }

    /**
     * Engine height callbacks are ignored during a load and after destroy; the reported height
     * serves only as the fallback when the reflective reading fails.
     */
    private fun onEngineHeightChanged(height: Int) {
        if (loadingContent || destroyed) return
        if (!updateContentHeight(height)) return
        applyLayout()
    }

    fun loadHtml(html: String, preserveLastHeight: Boolean) {
        val target = engine
        val wasReady = hasContentHeight
        val previousHeight = contentHeightPx
        // Without preservation, the height is reset, so contentLayoutHeightPx stays null until a
        // new height arrives.
        if (!preserveLastHeight) {
            hasContentHeight = false
            contentHeightPx = 0
        }
        contentPending = target != null && html.isNotEmpty()
        loadingContent = true
        // try/finally resets loadingContent even if the engine load throws.
        try {
            target?.load(html)
        } finally {
            loadingContent = false
        }
        if (!updateContentHeight(null)) {
            // A last fallback through getContentHeightPx, accepted only when positive or when the
            // HTML is blank.
            val fallback = engine?.let { value ->
                (ReflectUtils.callMethod(value.engineClass, value.view, "getContentHeightPx") as? Number)?.toInt()
            }?.takeIf { it > 0 || html.isBlank() }
            if (fallback != null) updateContentHeight(fallback)
        }
        // In preserve mode the height never shrinks: a previous 400 with a new 350 stays at 400.
        if (preserveLastHeight && contentHeightPx < previousHeight) {
            contentHeightPx = previousHeight
            hasContentHeight = true
        }
        // Layout is skipped only when preserving a height that was already known and is unchanged.
        if (!preserveLastHeight || !wasReady || contentHeightPx != previousHeight) applyLayout()
        if (preserveLastHeight) target?.refreshPresentation()
        // Set last, so it records the HTML only after loading and layout.
        loadedContent = html
    }

    /**
     * Replays every cached setting onto an engine: the height listener, image loader, click
     * listeners, fonts, line height, colors, selection and dark theme.
     */
    fun bindEngine(target: RichTextEngine) {
        target.setOnContentHeightChangedListener(this::onEngineHeightChanged)
        imageLoader?.let { target.setImageLoader(it) }
        target.setOnImageClickListener(onImageClickListener)
        target.setOnLinkClickListener(onLinkClickListener)
        target.applyStyle(fontFamiliesValue = fontFamilies)
        target.applyStyle(fontSizeValue = fontSize)
        target.applyStyle(lineHeightValue = lineHeight, lineHeightRelativeValue = lineHeightRelative)
        target.applyStyle(defaultTextColorValue = defaultTextColor)
        target.applyStyle(backgroundColorValue = backgroundColor)
        if (selectionConfig != null) {
            // The reflective setSelectable call below still runs afterwards with the selectable
            // value.
            target.applyStyle(selectable = false, externalSelection = true)
        }
        // Same fallback chain as setDarkThemeEnabled, using the cached flag.
        if (!target.invokeBooleanSetter("setDarkThemeEnabled", darkThemeEnabled)) {
            if (!target.invokeBooleanSetter("setPrefersDarkTheme", darkThemeEnabled)) {
                target.applyStyle(isDarkTheme = darkThemeEnabled)
            }
        }
        target.setPendingState(pendingState)
        ReflectUtils.callMethod(target.engineClass, target.view, "setSelectable", java.lang.Boolean.TYPE, selectable)
        selectionBackgroundColor?.let {
            ReflectUtils.callMethod(target.engineClass, target.view, "setSelectionBackgroundColor", java.lang.Long.TYPE, it)
        }
        selectionHandleColor?.let {
            ReflectUtils.callMethod(target.engineClass, target.view, "setSelectionHandleColor", java.lang.Long.TYPE, it)
        }
    }

    override fun onReset() {}

    override fun onStateChanged(state: Int) {}

    override fun drawOverlay(canvas: Canvas) {}

    override fun onRelease() {}

    override val androidView: View
        get() = this

    override val isRealNativeView: Boolean
        get() = true

    /**
     * A ViewGroup skips its own drawing by default, so setWillNotDraw(false) is needed for this
     * view to draw. The init block runs after all property initializers, so the cached style
     * fields are ready for bindEngine.
     */
    init {
        setWillNotDraw(false)
        engine?.view?.let { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
        engine?.let { bindEngine(it) }
    }

}
