/*
 * Wraps a native rich text engine behind one Kotlin object that owns an opaque native handle: the
 * constructor creates it from a config, nearly every public method forwards to a JNI function with
 * that handle, and close() destroys it. After close() the handle is 0L, so every method that goes
 * through requireHandle fails fast with IllegalStateException instead of passing a dead handle
 * down. Event callbacks are stored in volatile fields and relayed by private dispatch methods that
 * no Kotlin code in this class calls. Height-changed, link and image click events reach the
 * callbacks on the main thread, while image requests are answered on whatever thread asks. The
 * companion loads the "richtext" library and offers an HTML update analysis that needs no
 * instance.
 */
package io.dcloud.uniapp.richtext

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper

class RichTextEngine(config: RichTextEngineConfig) : AutoCloseable {
    /**
     * Native engine pointer; 0L means closed. Readers copy it into a local once, so the zero check
     * and the later use see the same value.
     */
    @Volatile
    private var nativeHandle: Long = 0L
    /**
     * Bound to the main looper, so posted runnables run on the UI thread; used only by the event
     * dispatch methods.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Callbacks are volatile because they are set from app code but read by the dispatch methods,
     * which may run on another thread.
     */
    @Volatile
    private var heightChangedCallback: RichTextHeightChangedCallback? = null
    @Volatile
    private var linkClickedCallback: RichTextLinkClickedCallback? = null
    @Volatile
    private var imageClickedCallback: RichTextImageClickedCallback? = null
    @Volatile
    private var imageRequestCallback: RichTextImageRequestCallback? = null
    @Volatile
    private var imageRequestV2Callback: RichTextImageRequestV2Callback? = null

    /**
     * The companion's init has already loaded the native library by the time this runs. Enum
     * values go down as ordinals, so the native side depends on the declaration order of
     * RichTextRenderMode.
     */
    init {
        nativeHandle = nativeCreate(
            config.renderMode.ordinal,
            config.viewportWidth,
            config.viewportHeight,
            config.devicePixelRatio,
            config.tileHeight,
            config.bufferCount,
            config.maxSlotCount,
            config.disableSplitScreenRender,
            config.useDirectMutableTileBitmap,
        )
    }

    fun setHtmlContent(html: String) {
        nativeSetHtmlContent(requireHandle(), html)
    }

    /**
     * Needs no native handle, so unlike most methods here it still works after close().
     */
    fun analyzeHtmlUpdate(previousHtml: String?, html: String?): RichTextHtmlUpdateInfo {
        return analyzeHtmlUpdateStatic(previousHtml, html)
    }

    /**
     * Returns only the preserveHostPresentation flag of the full analysis; for example, both nulls
     * become two empty strings and the flag comes from comparing those.
     */
    fun isStreamingAppendHtml(previousHtml: String?, html: String?): Boolean {
        return analyzeHtmlUpdate(previousHtml, html).preserveHostPresentation
    }

    /**
     * 以首屏优先方式设置 HTML 内容。
     *
     * @param html 原始 HTML 内容
     * @param firstScreenChars 首屏优先处理的字符数，默认 800
     */
    fun setHtmlContentFirstScreenPriority(html: String, firstScreenChars: Int = 800) {
        // firstScreenChars is forwarded unchecked; any range limits are left to the native side.
        nativeSetHtmlContentFirstScreenPriority(requireHandle(), html, firstScreenChars)
    }

    fun setMarkdownContent(markdown: String) {
        nativeSetMarkdownContent(requireHandle(), markdown)
    }

    /**
     * 以首屏优先方式设置 Markdown 内容。
     *
     * @param markdown 原始 Markdown 内容
     * @param firstScreenChars 首屏优先处理的字符数，默认 800
     */
    fun setMarkdownContentFirstScreenPriority(markdown: String, firstScreenChars: Int = 800) {
        nativeSetMarkdownContentFirstScreenPriority(requireHandle(), markdown, firstScreenChars)
    }

    fun setStyleConfig(config: RichTextStyleConfig) {
        // Flattens the config into positional arguments, so this order must match the
        // nativeSetStyleConfig declaration exactly; colors travel as Long values.
        nativeSetStyleConfig(
            requireHandle(),
            config.fontFamilies,
            config.monospaceFamilies,
            config.baseFontSize,
            config.lineHeight,
            config.lineHeightIsMultiplier,
            config.lineHeightOverride,
            config.useBusinessHtmlDefaults,
            config.defaultTextColor,
            config.backgroundColor,
            config.defaultLinkColor,
            config.codeBackgroundColor,
            config.preBackgroundColor,
            config.padding,
            config.paragraphSpacing,
            config.listIndent,
            config.codeFontSizeRatio,
            config.prePadding,
            config.preBorderRadius,
            config.imageLoadFailedText,
            config.imageAltFontSizeRatio,
            config.showImageLoadingPlaceholder,
            config.selectionColor,
            config.followSystemTheme,
            config.prefersDarkTheme,
            config.algorithmicDarkeningAllowed,
        )
    }

    fun getStyleConfig(): RichTextStyleConfig {
        // The native side builds and returns a whole RichTextStyleConfig object rather than
        // separate fields.
        return nativeGetStyleConfig(requireHandle())
    }

    fun setViewportSize(width: Int, height: Int) {
        nativeSetViewportSize(requireHandle(), width, height)
    }

    /**
     * 内部入口：设置视口尺寸的同时传入物理宽度。
     */
    internal fun setViewportSizeForView(width: Int, height: Int, physicalWidth: Int): Long {
        // The returned Long comes straight from the native call and is not interpreted here.
        return nativeSetViewportSizeForView(requireHandle(), width, height, physicalWidth)
    }

    internal fun configureRaster(
        physicalWidth: Int,
        compositionOffsetX: Float,
        compositionOffsetY: Float,
    ): Long {
        return nativeConfigureRaster(
            requireHandle(),
            physicalWidth,
            compositionOffsetX,
            compositionOffsetY,
        )
    }

    fun rebindPlatformCallbacks() {
        nativeRebindPlatformCallbacks(requireHandle())
    }

    fun setScrollY(scrollY: Float): Int {
        // Returns the native Int result unchanged; it is not checked here.
        return nativeSetScrollY(requireHandle(), scrollY)
    }

    fun getScrollY(): Float {
        return nativeGetScrollY(requireHandle())
    }

    fun tileSnapshots(): List<RichTextTileSnapshot> {
        return nativeGetTileSnapshots(requireHandle())
    }

    fun tileSnapshotsForScrollY(scrollY: Float): List<RichTextTileSnapshot> {
        // Takes the scroll position as an argument instead of using the engine's stored scroll
        // offset.
        return nativeGetTileSnapshotsForScrollY(requireHandle(), scrollY)
    }

    fun getSlotCount(): Int {
        return nativeGetSlotCount(requireHandle())
    }

    fun markAllTilesDirty() {
        nativeMarkAllTilesDirty(requireHandle())
    }

    /**
     * trimRenderResources and restoreRenderResources each report the native Boolean result without
     * retrying.
     */
    fun trimRenderResources(): Boolean {
        return nativeTrimRenderResources(requireHandle())
    }

    fun restoreRenderResources(): Boolean {
        return nativeRestoreRenderResources(requireHandle())
    }

    fun getTilePoolStats(): RichTextTilePoolStats {
        return nativeGetTilePoolStats(requireHandle())
    }

    fun handleClick(x: Float, y: Float): Boolean {
        return nativeHandleClick(requireHandle(), x, y)
    }

    fun startSelection(x: Float, y: Float): Boolean {
        return nativeStartSelection(requireHandle(), x, y)
    }

    /**
     * The handle defaults to END and is sent as its ordinal, so reordering RichTextSelectionHandle
     * changes which handle native code moves.
     */
    fun updateSelection(
        x: Float,
        y: Float,
        handle: RichTextSelectionHandle = RichTextSelectionHandle.END,
    ): RichTextSelectionUpdateResult {
        return nativeUpdateSelection(requireHandle(), x, y, handle.ordinal)
    }

    fun clearSelection() {
        nativeClearSelection(requireHandle())
    }

    fun hasSelection(): Boolean {
        return nativeHasSelection(requireHandle())
    }

    fun getSelectedText(): String {
        return nativeGetSelectedText(requireHandle())
    }

    fun getSelectionCopyContent(): RichTextSelectionCopyContent {
        return nativeGetSelectionCopyContent(requireHandle())
    }

    fun getSelectionRects(): List<RichTextSelectionRect> {
        return nativeGetSelectionRects(requireHandle())
    }

    fun selectAll(): Boolean {
        return nativeSelectAll(requireHandle())
    }

    fun setHeightChangedCallback(callback: RichTextHeightChangedCallback?) {
        heightChangedCallback = callback
    }

    fun setLinkClickedCallback(callback: RichTextLinkClickedCallback?) {
        linkClickedCallback = callback
    }

    fun setImageClickedCallback(callback: RichTextImageClickedCallback?) {
        imageClickedCallback = callback
    }

    fun setImageRequestCallback(callback: RichTextImageRequestCallback?) {
        imageRequestCallback = callback
    }

    /**
     * Unlike the other setters, this also toggles the native V2 request mode. It reads the field
     * directly instead of via requireHandle, so after close() it still stores the callback but
     * skips the native call instead of throwing.
     */
    fun setImageRequestV2Callback(callback: RichTextImageRequestV2Callback?) {
        imageRequestV2Callback = callback
        val handle = nativeHandle
        if (handle != 0L) {
            nativeSetImageRequestV2Enabled(handle, callback != null)
        }
    }

    @Deprecated("Use onImageBitmapReady or onImageHandleReady instead")
    fun onImageDataReady(url: String, data: ByteArray) {
        // Kept for callers that still pass raw bytes; newer code hands over a Bitmap or a native
        // image handle.
        nativeOnImageDataReady(requireHandle(), url, data)
    }

    fun onImageHandleReady(
        url: String,
        handleType: RichTextNativeHandleType,
        nativeImageHandle: Long,
        width: Int,
        height: Int,
    ) {
        // handleType is sent as its ordinal, so the native side depends on the declaration order
        // of RichTextNativeHandleType.
        nativeOnImageHandleReady(requireHandle(), url, handleType.ordinal, nativeImageHandle, width, height)
    }

    fun onImageBitmapReady(url: String, bitmap: Bitmap) {
        nativeOnImageBitmapReady(requireHandle(), url, bitmap)
    }

    fun onImageFailed(url: String, error: String) {
        nativeOnImageFailed(requireHandle(), url, error)
    }

    /**
     * Forwards only; any batching of image results before this call happens natively.
     */
    fun flushPendingImageUpdates() {
        nativeFlushPendingImageUpdates(requireHandle())
    }

    fun contentHeight(): Float {
        return nativeContentHeight(requireHandle())
    }

    fun totalHeight(): Float {
        return nativeTotalHeight(requireHandle())
    }

    fun dumpLayoutSummary(): String {
        return nativeDumpLayoutSummary(requireHandle())
    }

    fun viewportWidth(): Int {
        return nativeViewportWidth(requireHandle())
    }

    fun viewportHeight(): Int {
        return nativeViewportHeight(requireHandle())
    }

    fun isInitialized(): Boolean {
        return nativeIsInitialized(requireHandle())
    }

    fun renderMode(): RichTextRenderMode {
        // Maps the native Int back by position in values(); an out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        return RichTextRenderMode.values()[nativeRenderMode(requireHandle())]
    }

    /**
     * Synchronized so two concurrent close() calls cannot both read a nonzero handle and destroy
     * it twice. Callbacks are cleared first, so dispatch methods that run from here on find null
     * and return. The field is zeroed before nativeDestroy, so other threads' requireHandle fails
     * instead of using a freed pointer. A second call sees 0L and only re-clears the callbacks.
     */
    @Synchronized
    override fun close() {
        val handle = nativeHandle
        heightChangedCallback = null
        linkClickedCallback = null
        imageClickedCallback = null
        imageRequestCallback = null
        imageRequestV2Callback = null
        if (handle != 0L) {
            nativeHandle = 0L
            nativeDestroy(handle)
        }
    }

    fun maxScrollY(): Float {
        return nativeMaxScrollY(requireHandle())
    }

    fun setAsyncLayoutEnabled(enabled: Boolean) {
        nativeSetAsyncLayoutEnabled(requireHandle(), enabled)
    }

    fun isLayoutPending(): Boolean {
        return nativeIsLayoutPending(requireHandle())
    }

    /**
     * The default timeout of 0 is forwarded as is; the Boolean is the native result.
     */
    fun waitForLayout(timeoutMs: Int = 0): Boolean {
        return nativeWaitForLayout(requireHandle(), timeoutMs)
    }

    /**
     * The first batch size defaults to 10 blocks and is not validated here.
     */
    fun setProgressiveLayoutEnabled(enabled: Boolean, firstBatchBlocks: Int = 10) {
        nativeSetProgressiveLayoutEnabled(requireHandle(), enabled, firstBatchBlocks)
    }

    fun getFirstScreenMetrics(): RichTextFirstScreenMetrics {
        return nativeGetFirstScreenMetrics(requireHandle())
    }

    fun notifyFirstDrawComplete() {
        nativeNotifyFirstDrawComplete(requireHandle())
    }

    fun logFirstScreenStats() {
        nativeLogFirstScreenStats(requireHandle())
    }

    /**
     * Registering fonts uses this engine's handle, so these two methods throw after close().
     */
    fun registerFont(familyName: String, fontPath: String): Boolean {
        return nativeRegisterFont(requireHandle(), familyName, fontPath)
    }

    fun registerFontBuffer(familyName: String, data: ByteArray): Boolean {
        return nativeRegisterFontBuffer(requireHandle(), familyName, data)
    }

    /**
     * This and the following font methods take no handle, so they skip requireHandle and keep
     * working after close().
     */
    fun unregisterFont(familyName: String): Boolean {
        return nativeUnregisterFont(familyName)
    }

    fun setActiveFont(familyName: String): Boolean {
        return nativeSetActiveFont(familyName)
    }

    fun getActiveFont(): String {
        return nativeGetActiveFont()
    }

    /**
     * Each read copies the native array into a new List, so later registrations do not change a
     * list already returned.
     */
    val registeredFonts: List<String>
        get() = nativeGetRegisteredFonts().toList()

    fun isFontRegistered(familyName: String): Boolean {
        return nativeIsFontRegistered(familyName)
    }

    fun clearAllFonts() {
        nativeClearAllFonts()
    }

    /**
     * Reads the callback once for the main-thread path. Off the main thread the posted lambda
     * re-reads the field when it runs, so a callback replaced or cleared in between is honored: if
     * close() runs before the post executes, the field is null and nothing is delivered.
     */
    private fun dispatchHeightChangedFromNative(height: Float) {
        val callback = heightChangedCallback ?: return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onHeightChanged(height)
        } else {
            mainHandler.post { heightChangedCallback?.onHeightChanged(height) }
        }
    }

    /**
     * Same threading rule as the height event: direct call on the main thread, otherwise a post
     * that re-reads the callback at run time.
     */
    private fun dispatchLinkClickedFromNative(href: String) {
        val callback = linkClickedCallback ?: return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onLinkClicked(href)
        } else {
            mainHandler.post { linkClickedCallback?.onLinkClicked(href) }
        }
    }

    /**
     * Same threading rule as the height event, for image taps.
     */
    private fun dispatchImageClickedFromNative(src: String) {
        val callback = imageClickedCallback ?: return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onImageClicked(src)
        } else {
            mainHandler.post { imageClickedCallback?.onImageClicked(src) }
        }
    }

    /**
     * Runs synchronously on the calling thread because its result is returned to the caller; null
     * covers both a missing callback and a callback that returns null.
     */
    private fun dispatchImageRequestFromNative(url: String): RichTextImageRequestResult? {
        val callback = imageRequestCallback ?: return null
        return callback.onImageRequested(url)
    }

    /**
     * The visibility Int is passed through without interpretation; null is returned when no V2
     * callback is set.
     */
    private fun dispatchImageRequestV2FromNative(url: String, visibility: Int): RichTextImageRequestResult? {
        val callback = imageRequestV2Callback ?: return null
        return callback.onImageRequested(url, visibility)
    }

    /**
     * Gate for all handle-based calls; its IllegalStateException message is the only sign to
     * callers that the engine was closed.
     */
    private fun requireHandle(): Long {
        val handle = nativeHandle
        check(handle != 0L) { "RichTextEngine is already closed" }
        return handle
    }

    /**
     * Parameter order must match the argument order in the init block.
     */
    private external fun nativeCreate(
        renderMode: Int,
        viewportWidth: Int,
        viewportHeight: Int,
        devicePixelRatio: Float,
        tileHeight: Int,
        bufferCount: Int,
        maxSlotCount: Int,
        disableSplitScreenRender: Boolean,
        useDirectMutableTileBitmap: Boolean,
    ): Long

    private external fun nativeDestroy(handle: Long)

    private external fun nativeSetHtmlContent(handle: Long, html: String)

    private external fun nativeSetHtmlContentFirstScreenPriority(handle: Long, html: String, firstScreenChars: Int)

    private external fun nativeSetMarkdownContent(handle: Long, markdown: String)

    private external fun nativeSetMarkdownContentFirstScreenPriority(
        handle: Long,
        markdown: String,
        firstScreenChars: Int,
    )

    /**
     * Must stay in step with setStyleConfig, which fills these positionally from
     * RichTextStyleConfig.
     */
    private external fun nativeSetStyleConfig(
        handle: Long,
        fontFamilies: Array<String>,
        monospaceFamilies: Array<String>,
        baseFontSize: Float,
        lineHeight: Float,
        lineHeightIsMultiplier: Boolean,
        lineHeightOverride: Boolean,
        useBusinessHtmlDefaults: Boolean,
        defaultTextColor: Long,
        backgroundColor: Long,
        defaultLinkColor: Long,
        codeBackgroundColor: Long,
        preBackgroundColor: Long,
        padding: Float,
        paragraphSpacing: Float,
        listIndent: Float,
        codeFontSizeRatio: Float,
        prePadding: Float,
        preBorderRadius: Float,
        imageLoadFailedText: String,
        imageAltFontSizeRatio: Float,
        showImageLoadingPlaceholder: Boolean,
        selectionColor: Long,
        followSystemTheme: Boolean,
        prefersDarkTheme: Boolean,
        algorithmicDarkeningAllowed: Boolean,
    )

    private external fun nativeGetStyleConfig(handle: Long): RichTextStyleConfig

    private external fun nativeSetViewportSize(handle: Long, width: Int, height: Int)

    private external fun nativeSetViewportSizeForView(
        handle: Long,
        width: Int,
        height: Int,
        physicalWidth: Int,
    ): Long

    private external fun nativeConfigureRaster(
        handle: Long,
        physicalWidth: Int,
        compositionOffsetX: Float,
        compositionOffsetY: Float,
    ): Long

    private external fun nativeRebindPlatformCallbacks(handle: Long)

    private external fun nativeSetScrollY(handle: Long, scrollY: Float): Int

    private external fun nativeGetScrollY(handle: Long): Float

    private external fun nativeGetTileSnapshots(handle: Long): List<RichTextTileSnapshot>

    private external fun nativeGetTileSnapshotsForScrollY(handle: Long, scrollY: Float): List<RichTextTileSnapshot>

    private external fun nativeGetSlotCount(handle: Long): Int

    private external fun nativeMarkAllTilesDirty(handle: Long)

    private external fun nativeTrimRenderResources(handle: Long): Boolean

    private external fun nativeRestoreRenderResources(handle: Long): Boolean

    private external fun nativeGetTilePoolStats(handle: Long): RichTextTilePoolStats

    private external fun nativeHandleClick(handle: Long, x: Float, y: Float): Boolean

    private external fun nativeStartSelection(handle: Long, x: Float, y: Float): Boolean

    private external fun nativeUpdateSelection(handle: Long, x: Float, y: Float, selectionHandle: Int): RichTextSelectionUpdateResult

    private external fun nativeClearSelection(handle: Long)

    private external fun nativeHasSelection(handle: Long): Boolean

    private external fun nativeGetSelectedText(handle: Long): String

    private external fun nativeGetSelectionCopyContent(handle: Long): RichTextSelectionCopyContent

    private external fun nativeGetSelectionRects(handle: Long): List<RichTextSelectionRect>

    private external fun nativeSelectAll(handle: Long): Boolean

    /**
     * Called only from setImageRequestV2Callback, and only while a handle exists.
     */
    private external fun nativeSetImageRequestV2Enabled(handle: Long, enabled: Boolean)

    private external fun nativeOnImageDataReady(handle: Long, url: String, data: ByteArray)

    private external fun nativeOnImageHandleReady(
        handle: Long,
        url: String,
        handleType: Int,
        nativeImageHandle: Long,
        width: Int,
        height: Int,
    )

    private external fun nativeOnImageBitmapReady(handle: Long, url: String, bitmap: Bitmap)

    private external fun nativeOnImageFailed(handle: Long, url: String, error: String)

    private external fun nativeFlushPendingImageUpdates(handle: Long)

    private external fun nativeContentHeight(handle: Long): Float

    private external fun nativeTotalHeight(handle: Long): Float

    private external fun nativeDumpLayoutSummary(handle: Long): String

    private external fun nativeViewportWidth(handle: Long): Int

    private external fun nativeViewportHeight(handle: Long): Int

    private external fun nativeIsInitialized(handle: Long): Boolean

    private external fun nativeRenderMode(handle: Long): Int

    private external fun nativeMaxScrollY(handle: Long): Float

    // === 异步排版 JNI 方法 ===

    private external fun nativeSetAsyncLayoutEnabled(handle: Long, enabled: Boolean)

    private external fun nativeIsLayoutPending(handle: Long): Boolean

    private external fun nativeWaitForLayout(handle: Long, timeoutMs: Int): Boolean

    // === 渐进式排版 JNI 方法 ===

    private external fun nativeSetProgressiveLayoutEnabled(
        handle: Long,
        enabled: Boolean,
        firstBatchBlocks: Int,
    )

    private external fun nativeGetFirstScreenMetrics(handle: Long): RichTextFirstScreenMetrics

    private external fun nativeNotifyFirstDrawComplete(handle: Long)

    private external fun nativeLogFirstScreenStats(handle: Long)

    private external fun nativeRegisterFont(handle: Long, familyName: String, fontPath: String): Boolean
    private external fun nativeRegisterFontBuffer(handle: Long, familyName: String, data: ByteArray): Boolean
    /**
     * These font externals take no handle, which is why their Kotlin wrappers do not check whether
     * the engine is closed.
     */
    private external fun nativeUnregisterFont(familyName: String): Boolean
    private external fun nativeSetActiveFont(familyName: String): Boolean
    private external fun nativeGetActiveFont(): String
    private external fun nativeGetRegisteredFonts(): Array<String>
    private external fun nativeIsFontRegistered(familyName: String): Boolean
    private external fun nativeClearAllFonts()

    /**
     * The companion's init runs during class initialization, before any constructor, so
     * nativeCreate always finds the library loaded.
     */
    companion object {
        @JvmStatic
        fun analyzeHtmlUpdateStatic(previousHtml: String?, html: String?): RichTextHtmlUpdateInfo {
            return nativeAnalyzeHtmlUpdate(previousHtml.orEmpty(), html.orEmpty())
        }

        @JvmStatic
        fun isStreamingAppendHtmlStatic(previousHtml: String?, html: String?): Boolean {
            return analyzeHtmlUpdateStatic(previousHtml, html).preserveHostPresentation
        }

        // Needs no engine handle; the static wrappers above are its only callers.
        @JvmStatic
        private external fun nativeAnalyzeHtmlUpdate(previousHtml: String, html: String): RichTextHtmlUpdateInfo

        init {
            System.loadLibrary("richtext")
        }
    }
}
