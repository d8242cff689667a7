/*
 * Robolectric tests for RichTextView, added to the activity's content view at 400×30 px, covering
 * height taken from the engine, engine recreation on horizontal padding, links and image loading,
 * streaming appends, font, colour and line-height parsing, suspension while recycling, and
 * container registration with destroy. native goes through the view's engine wrapper to the inner
 * engine whose state the tests read, and style reads that engine's style config. The engine
 * reports heights in dp, which px converts, rounding up, before the view's padding is added.
 */
package io.dcloud.uniappxv

import android.app.Activity
import android.content.res.Resources
import android.graphics.Bitmap
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import io.dcloud.uniappxv.runtime.RichTextSelectionCopyContent
import io.dcloud.uniappxv.runtime.RichTextSelectionRect
import io.dcloud.uniappxv.runtime.UniCSSLineHeightType
import io.dcloud.uniappxv.runtime.UniCSSUnitValue
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.idleMain
import testsupport.startApp
import java.time.Duration
import kotlin.math.ceil

@RunWith(RobolectricTestRunner::class)
class RichTextViewTest {
    private lateinit var activity: Activity
    private lateinit var view: RichTextView
    /**
     * Reached through view.engine.view.engine on every read; the inner engine is replaced when it
     * is recreated, so a saved reference goes stale, as the padding test shows.
     */
    private val native get() = view.engine!!.view.engine!!
    private val style get() = native.getStyleConfig()
    private val density get() = activity.resources.displayMetrics.density
    private val content get() = activity.findViewById<ViewGroup>(android.R.id.content)!!
    /**
     * The expected rpx values are screenDp / 10 for 75rpx, that is 75 / 750 of the screen width in
     * dp.
     */
    private val screenDp get() = Resources.getSystem().displayMetrics.let { it.widthPixels / it.density }

    @Before
    fun setUp() {
        activity = startApp().get()
        view = RichTextView(activity)
        content.addView(view, FrameLayout.LayoutParams(400, 30))
    }

    private fun load(html: String) {
        view.htmlContent = html
        view.loadContent(html)
    }

    /**
     * Rounds up, for example 72 dp at density 1.5 gives 108 px.
     */
    private fun px(dp: Float) = ceil(dp * density).toInt()

    @Test
    fun takesEngineHeightPlusPaddingAfterFallingBackToBounds() {
        view.setPadding(0, 5, 0, 7)
        view.setLayoutSize(LayoutBounds(0, 0, 400, 30))
        // Before any content is loaded the view takes its height from the layout bounds, 30.
        assertEquals(30, view.height)
        load("<p>one</p><p>two</p> three ")
        // Three lines of 24 dp each give 72 dp, and the view height is px(72) plus 5 top and 7
        // bottom padding.
        assertEquals(72f, native.contentHeight())
        assertEquals(px(72f) + 12, view.height)
        // Base size 32 doubles the default of 16, so the three lines become 144 dp.
        view.setFontSize(32)
        assertEquals(px(144f) + 12, view.height)
    }

    @Test
    fun horizontalPaddingRecreatesTheEngineAndReloadsTheContent() {
        view.setLayoutSize(LayoutBounds(0, 0, 400, 30))
        // One hundred unbroken characters wrap to two 24 dp lines at this width.
        load("x".repeat(100))
        val old = native
        assertEquals(48f, old.contentHeight())
        // Horizontal padding narrows the text width, so the engine is rebuilt and the old one
        // throws once it is used.
        view.setPadding(20, 0, 20, 0)
        load("y".repeat(140))
        // The reload onto the new engine is posted, so it runs only after this idle; 140
        // characters at the narrower width take four lines, 96 dp.
        idleMain()
        assertThrows(IllegalStateException::class.java) { old.contentHeight() }
        assertEquals("y".repeat(140) to 96f, view.loadedContent to native.contentHeight())
    }

    @Test
    fun unhandledLinksOpenInTheSystemAndLoadedImagesReachTheEngine() {
        // Returning true marks a link as handled in-app; the other link is expected to start an
        // activity with its URL.
        view.setOnLinkClickListener { it == "app://handled" }
        // ok.png yields a 1×1 bitmap and anything else yields null, giving one loaded and one
        // failed image in the summary.
        view.setImageLoader { url, done -> done(if (url == "ok.png") Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) else null) }
        load("<a href=\"app://handled\">a</a><br><a href=\"https://b.test/\">b</a><img src=\"ok.png\"><img src=\"bad.png\">")
        idleMain()
        // y 1 and y 25 land on the first and second 24 dp lines, so both clicks hit a link, but
        // only the second starts an activity.
        assertTrue(native.handleClick(1f, 1f) && native.handleClick(1f, 25f))
        assertEquals("https://b.test/", shadowOf(activity).nextStartedActivity.dataString)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(native.dumpLayoutSummary().endsWith("waiting=0 loaded=1 failed=1"))
    }

    @Test
    fun streamingAppendKeepsLargerHeightAndNewContentResetsIt() {
        view.setLayoutSize(LayoutBounds(0, 0, 400, 30))
        load("<p>a</p>")
        // Forces a taller measured height to stand in for content that is still growing.
        view.contentHeightPx = 500
        view.applyLayout()
        // The new content begins with the old, so it counts as an append and the larger 500 px
        // height is kept.
        load("<p>a</p><p>b</p>")
        assertEquals(500, view.height)
        // Unrelated content resets the height to its own single 24 dp line.
        load("<p>c</p>")
        assertEquals(px(24f), view.height)
    }

    @Test
    fun appliesFontsColoursThemeAndSelection() {
        // Quotes are stripped, a comma inside quotes stays part of the name, and blank entries are
        // dropped.
        view.setFontFamily("'My Font, Bold', \"Serif\" , ")
        assertArrayEquals(arrayOf("My Font, Bold", "Serif"), style.fontFamilies)
        // When every entry is blank or empty, the family falls back to sans-serif.
        view.setFontFamily(listOf(" ", "''"))
        assertArrayEquals(arrayOf("sans-serif"), style.fontFamilies)
        // Relative sizes use the base of 16, not the last size set: 150% is 24 even the second
        // time, 0.5em is 8, 2rem is 32.
        for ((size, expected) in listOf("20px" to 20f, "150%" to 24f, "150%" to 24f, "0.5em" to 8f, "2rem" to 32f, "75rpx" to screenDp / 10)) {
            view.setFontSize(size)
            assertEquals(size, expected, style.baseFontSize, 0.01f)
        }
        view.setDefaultTextColor("#f00")
        view.setRichTextBackgroundColor("rgba(0, 0, 255, 0.5)")
        view.setDarkThemeEnabled(true)
        // "#f00" expands to opaque red, and alpha 0.5 becomes 0x7F, since 0.5 × 255 = 127.5 is cut
        // to 127.
        assertEquals(0xFFFF0000L to 0x7F0000FFL, style.defaultTextColor to style.backgroundColor)
        assertTrue(style.prefersDarkTheme)
        view.setFontSize(16)
        view.setLayoutSize(LayoutBounds(0, 0, 400, 30))
        load("<p>one <b>two</b></p><img src=\"p.png\">")
        // At 8 dp per character, "one " spans 0 to 32, so x 36 falls inside "two", whose rect then
        // runs from 32 to 56.
        assertTrue(native.startSelection(36f, 1f))
        // Dragging onto the second line extends the selection over the image, which is 8 dp wide
        // and from 24 to 48.
        native.updateSelection(8f, 30f)
        assertEquals(RichTextSelectionCopyContent("two\n", "two</b></p><img src=\"p.png\">", false, true), view.selectionCopyContent)
        assertEquals(listOf(RichTextSelectionRect(32f, 0f, 56f, 24f), RichTextSelectionRect(0f, 24f, 8f, 48f)), view.selectionRects)
    }

    @Test
    fun appliesLineHeightsInEachUnitAndRejectsNegatives() {
        // px, rem and rpx give absolute heights, while %, em, a bare number and "normal" give
        // multipliers; 1.2rem is 1.2 × 16 = 19.2.
        val accepted = listOf("24px" to (24f to false), "150%" to (1.5f to true), "2em" to (2f to true), "1.2rem" to (19.2f to false),
            3 to (3f to true), "75rpx" to (screenDp / 10 to false), UniCSSUnitValue(20f, 2) to (20f to false), "normal" to (1.5f to true))
        for ((value, expected) in accepted) {
            assertTrue(view.applyLineHeight(value))
            assertEquals(expected.first, style.lineHeight, 0.01f)
            assertEquals(expected.second, style.lineHeightIsMultiplier)
        }
        assertEquals(UniCSSLineHeightType.Normal, view.lineHeightStyleValue)
        // Each rejected value makes applyLineHeight return false and leaves the last accepted
        // multiplier, 1.5, in place.
        for (value in listOf("-3px", "-1", UniCSSUnitValue(-2f, 3), -1, "big")) assertFalse(view.applyLineHeight(value))
        assertEquals(1.5f, style.lineHeight)
    }

    @Test
    fun recyclingSuspendsThenResumesAndReloadsStoredContent() {
        val recycled = RichTextView(activity)
        // Attaching while the provider reports recycling suspends the view and trims its tile pool
        // right away.
        recycled.recyclingStateProvider = { true }
        recycled.pendingContentRestore = true
        recycled.restoreContent = "<p>x</p>"
        content.addView(recycled)
        val engine = recycled.engine!!.view.engine!!
        assertTrue(recycled.suspended && engine.getTilePoolStats().trimmed)
        // After one second of main-looper time the view resumes, untrims and loads restoreContent,
        // a single 24 dp line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(recycled.suspended || engine.getTilePoolStats().trimmed)
        assertEquals("<p>x</p>" to 24f, recycled.loadedContent to engine.contentHeight())
    }

    @Test
    fun registersWithItsContainerAndDestroyClosesTheEngineOnce() {
        val registered = HashSet<RichTextView>()
        // Any parent that implements RichTextContainer is told when a view registers and
        // unregisters.
        val container = object : FrameLayout(activity), RichTextContainer {
            override fun register(view: RichTextView) { registered.add(view) }
            override fun unregister(view: RichTextView) { registered.remove(view) }
        }
        content.addView(container)
        (view.parent as ViewGroup).removeView(view)
        container.addView(view)
        // Registration shows up once the view has been laid out inside the container.
        view.setLayoutSize(LayoutBounds(0, 0, 100, 20))
        assertEquals(setOf(view), registered)
        val engineView = view.engine!!.view
        val engine = native
        view.destroy()
        // Called twice: the container ends empty, every engine reference is cleared, and the
        // closed engine throws when used.
        view.destroy()
        assertTrue(registered.isEmpty())
        assertNull(view.engine ?: engineView.parent ?: engineView.engine)
        assertThrows(IllegalStateException::class.java) { engine.contentHeight() }
    }
}
