/*
 * Draws and drives one rich text engine inside an Android view. Size and padding changes push the
 * inner area in dp to the engine. onDraw maps the canvas to dp and the engine's scroll, fills the
 * tiles that reach the on-screen window and paints the selection. Touch turns taps into clicks and
 * drags into selection or scrolling. After close every engine call is skipped, and queries give
 * empty, null or zero.
 */
package io.dcloud.uniapp.richtext

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs
import kotlin.math.ceil

/**
 * The engine's Android view: it sizes the engine's viewport to its inner area in dp and draws the engine's tiles
 * and selection. Hosts reach it by reflection, through its public methods and the engine field, whose
 * contentHeight() is the layout result.
 */
class RichTextEngineView(context: Context) : View(context) {
    /**
     * Pixels per dp; every conversion between view pixels and engine dp divides or multiplies by
     * it.
     */
    private val density = resources.displayMetrics.density

    @JvmField
    var engine: RichTextEngine? = RichTextEngine(RichTextEngineConfig(devicePixelRatio = density))

    /** Set when the host drives and draws the selection itself. */
    var externalSelection = false
    /**
     * While set, onDraw draws nothing; the setter redraws so the change shows at once.
     */
    var pendingState = false
        set(value) {
            field = value
            invalidate()
        }
    private var selectable = false
    /**
     * Set between suspendForRecycle and resumeFromRecycle; onDraw draws nothing while it holds.
     */
    private var suspended = false
    private val paint = Paint()
    private val visibleRect = Rect()
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF3399FF.toInt() }
    /**
     * Distance in pixels a finger must move on either axis before a touch counts as a drag.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    /**
     * The previous move's y, so each move scrolls by only its own step.
     */
    private var lastY = 0f
    private var moved = false

    fun close() {
        engine?.close()
        engine = null
    }

    fun analyzeHtmlUpdate(previous: String, html: String) = RichTextEngine.analyzeHtmlUpdateStatic(previous, html)

    fun isStreamingAppendHtml(previous: String, html: String) = RichTextEngine.isStreamingAppendHtmlStatic(previous, html)

    /**
     * Content height in dp times density, rounded up so no content is cut: 100.2 dp at density
     * 2.75 is 275.55, so 276 px.
     */
    fun getContentHeightPx(): Int = engine?.let { ceil(it.contentHeight() * density).toInt() } ?: 0

    fun getSelectionCopyContent(): RichTextSelectionCopyContent? = engine?.getSelectionCopyContent()

    fun getSelectionRects(): List<RichTextSelectionRect> = engine?.getSelectionRects().orEmpty()

    /**
     * Turning selection off also drops any current selection.
     */
    fun setSelectable(value: Boolean) {
        selectable = value
        if (!value) engine?.clearSelection()
        invalidate()
    }

    fun setSelectionBackgroundColor(color: Long) {
        // Only the selection colour changes in the copied style; onDraw reads it for the selection
        // rectangles.
        engine?.let { it.setStyleConfig(it.getStyleConfig().copy(selectionColor = color)) }
        invalidate()
    }

    fun setSelectionHandleColor(color: Long) {
        handlePaint.color = color.toInt()
        invalidate()
    }

    /** A recycled view keeps its engine but gives up its render resources until it resumes. */
    fun suspendForRecycle() {
        suspended = true
        engine?.trimRenderResources()
    }

    fun resumeFromRecycle() {
        suspended = false
        engine?.restoreRenderResources()
        invalidate()
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        super.setPadding(left, top, right, bottom)
        updateViewport()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = updateViewport()

    /**
     * The inner size in pixels is divided by density and truncated: 1080 px wide with no padding
     * at density 2.625 is 411.43, so 411 dp.
     */
    private fun updateViewport() {
        engine?.setViewportSize(
            ((width - paddingLeft - paddingRight) / density).toInt(),
            ((height - paddingTop - paddingBottom) / density).toInt()
        )
    }

    /** Draws the tiles under the part of the view that is on screen. */
    override fun onDraw(canvas: Canvas) {
        val target = engine ?: return
        // Nothing is drawn when recycled, pending, or wholly off screen, where getLocalVisibleRect
        // gives false.
        if (suspended || pendingState || !getLocalVisibleRect(visibleRect)) return
        val window = RenderViewport(visibleRect.top, visibleRect.height())
        val style = target.getStyleConfig()
        val scroll = target.getScrollY()
        // Top of the visible part in content dp: the window's scrollPx less top padding, never
        // below 0, into dp, plus the engine scroll; scrollPx 400, padding 16 and density 2 give
        // scroll + 192.
        val windowTop = scroll + (window.scrollPx - paddingTop).coerceAtLeast(0) / density
        val right = target.viewportWidth().toFloat()
        // From here the canvas works in content dp: padding offset first, then dp scale, then the
        // scroll shift; restore undoes all three.
        canvas.save()
        canvas.translate(paddingLeft.toFloat(), paddingTop.toFloat())
        canvas.scale(density, density)
        canvas.translate(0f, -scroll)
        paint.color = style.backgroundColor.toInt()
        // Of the tiles for the window, those whose top lies above the window's bottom are filled
        // with the background colour across the viewport width.
        target.tileSnapshotsForScrollY(windowTop).filter { it.top < windowTop + window.heightPx / density }
            .forEach { canvas.drawRect(0f, it.top, right, it.top + it.height, paint) }
        paint.color = style.selectionColor.toInt()
        val rects = target.getSelectionRects()
        rects.forEach { canvas.drawRect(it.left, it.top, it.right, it.bottom, paint) }
        // Handles are drawn only when the view owns the selection: 6 dp circles at the first
        // rectangle's bottom-left and the last one's bottom-right.
        if (!externalSelection && rects.isNotEmpty()) {
            canvas.drawCircle(rects.first().left, rects.first().bottom, 6f, handlePaint)
            canvas.drawCircle(rects.last().right, rects.last().bottom, 6f, handlePaint)
        }
        canvas.restore()
    }

    /** A tap clicks links and images; a drag selects when selectable, else scrolls the engine. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val target = engine ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                lastY = event.y
                moved = false
            }
            MotionEvent.ACTION_MOVE -> {
                // Moves inside the touch slop on both axes are swallowed until one goes past it;
                // after that every move counts.
                if (!moved && abs(event.x - downX) <= touchSlop && abs(event.y - downY) <= touchSlop) return true
                val selecting = selectable && !externalSelection
                // On the first real move the selection starts at the down point, so it covers
                // where the finger first touched.
                if (!moved && selecting) target.startSelection(contentX(downX), contentY(downY))
                moved = true
                // Without selection the drag scrolls: a finger moving up 40 px at density 2
                // scrolls down 20 dp.
                if (selecting) target.updateSelection(contentX(event.x), contentY(event.y))
                else target.setScrollY(target.getScrollY() + (lastY - event.y) / density)
                lastY = event.y
                invalidate()
            }
            // Only a touch that never left the slop is a tap: it clears the selection and clicks
            // at that point.
            MotionEvent.ACTION_UP -> if (!moved) {
                target.clearSelection()
                target.handleClick(contentX(event.x), contentY(event.y))
                invalidate()
            }
        }
        // Every event is consumed while the engine exists, so the view receives the rest of the
        // gesture.
        return true
    }

    private fun contentX(x: Float) = (x - paddingLeft) / density

    /**
     * Content y adds the engine scroll so clicks and selection land on the scrolled content; x has
     * no scroll.
     */
    private fun contentY(y: Float) = (y - paddingTop) / density + (engine?.getScrollY() ?: 0f)
}
