/*
 * Tests RichTextEngine under Robolectric, using a new engine with a 100 by 50 viewport for each
 * test. The tests cover the style round trip, content height before and after a viewport change,
 * scroll clamping, and callbacks posted to the main looper. They also cover click hit testing and
 * a font registry that outlives close and is shared between engines.
 */
package io.dcloud.uniapp.richtext

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.idleMain
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class RichTextEngineTest {
    private val engine = RichTextEngine(RichTextEngineConfig(viewportWidth = 100, viewportHeight = 50))

    @Before
    fun setUp() = engine.clearAllFonts()

    @After
    fun tearDown() = engine.close()

    @Test
    fun keepsStyleViewportAndScrollAndReportsContentHeight() {
        val style = RichTextStyleConfig(fontFamilies = arrayOf("A"), baseFontSize = 20f, lineHeight = 30f, lineHeightIsMultiplier = false,
            padding = 5f, imageLoadFailedText = "failed", selectionColor = 0x11223344, prefersDarkTheme = true)
        engine.setStyleConfig(style)
        assertEquals(style, engine.getStyleConfig())
        engine.setHtmlContent("a<br>b<p>c</p>defghijklm")
        // Four lines at a fixed line height of 30 plus padding 5 on top and bottom give 4 × 30 +
        // 10 = 130 at width 100.
        assertEquals(4 * 30f + 10f, engine.contentHeight())
        engine.setViewportSize(200, 60)
        assertEquals(200 to 60, engine.viewportWidth() to engine.viewportHeight())
        // At width 200 the same content fits in three lines, so a viewport change lays the content
        // out again.
        assertEquals(3 * 30f + 10f, engine.contentHeight())
        // setScrollY returns an Int, and 30 is within range, so it is accepted unchanged.
        assertEquals(30, engine.setScrollY(30f))
        assertEquals(30f, engine.getScrollY())
        engine.setScrollY(1000f)
        // The largest scroll is the content height of 100 minus the viewport height of 60, which
        // is 40.
        assertEquals(40f, engine.getScrollY())
    }

    @Test
    fun dispatchesCallbacksOnTheMainThread() {
        val heights = ArrayList<Pair<Float, Boolean>>()
        engine.setHeightChangedCallback { heights.add(it to (Looper.myLooper() == Looper.getMainLooper())) }
        // Content is set from a worker thread, and the height callback does not run until the main
        // looper is idled.
        thread { engine.setHtmlContent("a<br>b") }.join()
        assertTrue(heights.isEmpty())
        idleMain()
        // One height change of 48 with the default style, delivered on the main thread.
        assertEquals(listOf(48f to true), heights)
        val clicks = ArrayList<String>()
        engine.setLinkClickedCallback { clicks.add("link $it") }
        engine.setImageClickedCallback { clicks.add("image $it") }
        engine.setHtmlContent("<a href='https://a.test/'>go <img src=\"i.png\"></a>")
        // At y 2, x 2 hits the link text and x 26 the image; both clicks are handled and their
        // callbacks fire in that order.
        assertTrue(engine.handleClick(2f, 2f) && engine.handleClick(26f, 2f))
        // A click at y 30 hits nothing and returns false.
        assertFalse(engine.handleClick(2f, 30f))
        assertEquals(listOf("link https://a.test/", "image i.png"), clicks)
    }

    @Test
    fun fontRegistryOutlivesCloseAndClosedEngineThrows() {
        assertTrue(engine.registerFontBuffer("Mono", byteArrayOf(1)))
        // An empty buffer and a missing font file are both rejected.
        assertFalse(engine.registerFontBuffer("Empty", ByteArray(0)))
        assertFalse(engine.registerFont("Missing", "/no/such/font.ttf"))
        assertTrue(engine.setActiveFont("Mono"))
        engine.close()
        // After close, content calls throw IllegalStateException, yet the font registry and the
        // active font can still be read.
        assertThrows(IllegalStateException::class.java) { engine.setHtmlContent("x") }
        assertEquals(listOf("Mono") to "Mono", engine.registeredFonts to engine.getActiveFont())
        // A separate engine sees Mono, which shows the registry is shared between engines.
        RichTextEngine(RichTextEngineConfig()).use { assertTrue(it.isFontRegistered("Mono")) }
        assertTrue(engine.unregisterFont("Mono"))
        // Unregistering the active font also clears the active font.
        assertEquals("", engine.getActiveFont())
    }
}
