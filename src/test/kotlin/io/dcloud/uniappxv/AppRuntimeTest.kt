/*
 * Robolectric tests that start the launch activity through the shared harness and drive its
 * runtime through theme selection at start, app and key event dispatch, pending intents, page
 * lookup with paused routes, quitting, safe-area insets, theme-change listeners, bitmap loading,
 * teardown and restart. setUp first destroys app 1 and clears the listener registries held by
 * Bridge, CEventManager and AppThemeRegistry, so an app or listener left by an earlier test cannot
 * leak into the next one. The tests reach the runtime only through the controller's current
 * activity.
 */
package io.dcloud.uniappxv

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import io.dcloud.uniappxv.activity.AppLaunchActivity
import io.dcloud.uniappxv.bridge.Bridge
import io.dcloud.uniappxv.bridge.CEventManager
import io.dcloud.uniappxv.runtime.AppConfig
import io.dcloud.uniappxv.runtime.BitmapListener
import io.dcloud.uniappxv.runtime.UniApp
import io.dcloud.uniappxv.runtime.UniAppEvent
import io.dcloud.uniappxv.runtime.UniSafeAreaInsets
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.utsMapOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import testsupport.callModule
import testsupport.idleMain
import testsupport.options
import testsupport.startApp
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppRuntimeTest {
    private lateinit var controller: ActivityController<AppLaunchActivity>
    private val activity get() = controller.get()
    /**
     * Evaluated on every read, so after a restart it returns whatever runtime the activity holds
     * at that moment; the restart test keeps its own reference to the old one for comparison.
     */
    private val runtime get() = activity.runtime

    @Before
    fun setUp() {
        // Id 1 is the runtime id the harness-started app gets, as the first test asserts with
        // Bridge.isAppCreated(1) right after start.
        Bridge.destroyApp(1)
        CEventManager.clearAppScopedListeners(1)
        AppThemeRegistry.osThemeChangeListeners.clear()
        AppThemeRegistry.appThemeChangeListeners.clear()
        controller = startApp()
    }

    /**
     * Builds and initializes a second runtime under its own id and reads the theme Bridge recorded
     * for that id. It then destroys that app so it does not stay registered. In the test below, 0
     * comes back for light and 1 for dark.
     */
    private fun themeOfNewRuntime(appId: String, runtimeId: Int, config: AppConfig): Int? {
        assertTrue(AppRuntime(appId, runtimeId, config, null).initializeApp())
        return Bridge.themes[runtimeId].also { Bridge.destroyApp(runtimeId) }
    }

    @Test
    fun initializeAppPassesSavedThemeWithAutoFollowingNightMode() {
        assertTrue(Bridge.isAppCreated(1))
        assertEquals(0, Bridge.themes[1])
        // Switches the emulated configuration to night mode, so a saved "auto" should resolve to
        // dark in the next runtime.
        org.robolectric.RuntimeEnvironment.setQualifiers("+night")
        runtime.saveAppTheme("auto")
        // The saved theme is looked up by app id: runtime 7 shares appIdStr, picks up "auto" and
        // follows night mode to 1.
        assertEquals(1, themeOfNewRuntime(runtime.appIdStr, 7, AppConfig("t")))
        runtime.saveAppTheme("light")
        // The test expects 0 after "bogus" is saved on top of "light"; it does not tell apart
        // ignoring the value from treating it as light.
        runtime.saveAppTheme("bogus")
        assertEquals(0, themeOfNewRuntime(runtime.appIdStr, 8, AppConfig("t")))
        // A different app id has no saved theme, so the config's defaultAppTheme of "dark" decides
        // and gives 1.
        assertEquals(1, themeOfNewRuntime("other", 9, AppConfig("t", defaultAppTheme = "dark")))
    }

    @Test
    fun appAndKeyListenersAreDispatchedOnShowAndBackAndRemoved() {
        val shows = ArrayList<Any?>()
        var backs = 0
        var consume = false
        val show = runtime.addAppEventListener("onShow") { shows.add(it["type"]) }
        val back = runtime.addKeyEventListener("onBackButton") {
            backs++
            if (consume) (it as UniAppEvent).preventDefault()
        }
        // A pause then resume makes the activity dispatch onShow once to the runtime's app
        // listeners.
        controller.pause().resume()
        assertEquals(listOf("onShow"), shows)

        // While consume is false the listener does not call preventDefault, so handleBackButton
        // reports unhandled; backs is now 1.
        assertFalse(runtime.handleBackButton())
        consume = true
        // Now the listener consumes the press, so the activity stays open; backs is 2.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        assertEquals(2, backs)

        consume = false
        // A listener added directly to CEventManager for id 1 also counts for handleBackButton: it
        // consumes the event while the runtime listener still runs, so backs reaches 3.
        CEventManager.addKeyEventListener(1, "onBackButton") { (it as UniAppEvent).preventDefault() }
        assertTrue(runtime.handleBackButton())
        assertEquals(3, backs)
        // Cleared here so this consuming listener cannot stop the final back press from finishing
        // the activity.
        CEventManager.clearAppScopedListeners(1)

        runtime.removeAppEventListener(show)
        runtime.removeKeyEventListener(back)
        // After both removals neither listener runs, and the unconsumed back press lets the
        // activity finish.
        runtime.dispatchOnShow()
        activity.onBackPressed()
        assertEquals(1, shows.size)
        assertEquals(3, backs)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pendingIntentReachesOnNewIntentOnce() {
        val schemes = ArrayList<Any?>()
        CEventManager.addAppEventListener(1, "onNewIntent") { schemes.add(it["appScheme"]) }
        // The resume delivers the held intent, and the explicit dispatchOnShow after it must not
        // deliver it again, which is why exactly one scheme is expected.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("app://open"))).pause().resume()
        runtime.dispatchOnShow()
        assertEquals(listOf<Any?>("app://open"), schemes)
    }

    @Test
    fun pagesAndDialogPagesAreFoundByIdAndPausedRoutesWaitForResume() {
        val home = runtime.createPage(1, "pages/index", utsMapOf())
        // A dialog page records its parent but does not become topPage, as the assertions below
        // check.
        val dialog = runtime.createDialogPage(2, "pages/dialog", utsMapOf(), home)
        assertSame(home, runtime.findPageById(1))
        assertSame(home, dialog.parentPage)
        assertTrue(runtime.findPageById(2)!!.isDialog)
        assertSame(home, runtime.topPage)

        // While routes are paused, a new page can be found by id at once, but topPage stays on
        // home until resumeRoute.
        runtime.pauseRoute()
        val next = runtime.createPage(3, "pages/next", utsMapOf())
        assertSame(next, runtime.findPageById(3))
        assertSame(home, runtime.topPage)
        runtime.resumeRoute()
        assertSame(next, runtime.topPage)
        // allPages keeps creation order and includes the dialog page.
        assertEquals(listOf(home, dialog, next), runtime.allPages)
    }

    @Test
    fun quitWaitsForPausedRoutesThenClosesPagesActivityAndRuntime() {
        runtime.createPage(1, "pages/index", utsMapOf())
        // Stays -1 unless onExit runs, so the later check of 0 shows both that it ran and that all
        // pages were closed first.
        var pagesAtExit = -1
        runtime.addAppEventListener("onExit") { pagesAtExit = runtime.allPages.size }
        runtime.pauseRoute()
        // With routes paused, quit neither finishes the activity nor destroys the app until
        // resumeRoute runs.
        runtime.quit()
        assertFalse(activity.isFinishing)
        assertTrue(Bridge.isAppCreated(1))

        runtime.resumeRoute()
        assertEquals(0, pagesAtExit)
        assertTrue(activity.isFinishing)
        assertFalse(Bridge.isAppCreated(1))
        assertFalse(runtime.isRunning())
    }

    @Test
    fun frozenInsetsStay() {
        val insets = UniSafeAreaInsets(top = 24.0)
        // The runtime keeps its own copy: changing top on the caller's object afterwards still
        // reads back 24.
        runtime.updateSafeAreaInsets(insets)
        insets.top = 99.0
        assertEquals(24.0, runtime.safeAreaInsets!!.top, 0.0)
        // Once frozen, later updates are ignored and the value stays at 24.
        runtime.insetsFrozen = true
        runtime.updateSafeAreaInsets(UniSafeAreaInsets(top = 5.0))
        assertEquals(24.0, runtime.safeAreaInsets!!.top, 0.0)
    }

    @Test
    fun themeChangeNotifiesOsListenersAndAppListenersOnlyWhenAuto() {
        val os = ArrayList<Any?>()
        val app = ArrayList<Any?>()
        // Both registries are keyed by app id, then by an Int listener key.
        AppThemeRegistry.osThemeChangeListeners[runtime.appIdStr] = mutableMapOf(1 to { e: UTSJSONObject -> os.add(e["osTheme"]) })
        AppThemeRegistry.appThemeChangeListeners[runtime.appIdStr] = mutableMapOf(1 to { e: UTSJSONObject -> app.add(e["appTheme"]) })
        assertEquals("light", runtime.currentTheme)
        // With the app theme fixed to light, the switch to night below notifies OS-theme listeners
        // with "dark" and leaves app-theme listeners silent.
        runtime.saveAppTheme("light")
        val night = Configuration(activity.resources.configuration)
        night.uiMode = Configuration.UI_MODE_NIGHT_YES or Configuration.UI_MODE_TYPE_NORMAL
        controller.configurationChange(night)
        runtime.updateCurrentTheme("dark")
        assertEquals(listOf<Any?>("dark"), os)
        assertTrue(app.isEmpty())

        // With "auto" saved, updateCurrentTheme notifies both lists and records the resulting app
        // theme in appThemes.
        runtime.saveAppTheme("auto")
        runtime.updateCurrentTheme("light")
        assertEquals(listOf<Any?>("dark", "light"), os)
        assertEquals(listOf<Any?>("light"), app)
        assertEquals("light", AppThemeRegistry.appThemes[runtime.appIdStr])
    }

    /**
     * Records whichever BitmapListener callback fires, so await can stop waiting once either is
     * set.
     */
    private class Result : BitmapListener {
        var bitmap: Bitmap? = null
        var failure: String? = null
        override fun onSuccess(bitmap: Bitmap) {
            this.bitmap = bitmap
        }
        override fun onFail(msg: String) {
            failure = msg
        }
    }

    /**
     * Polls up to 300 times, 10 ms apart, draining the main looper each round so a result posted
     * back from background decoding can be delivered. That is about three seconds at most; it
     * never throws, and the assertions that follow report a timeout.
     */
    private fun await(result: Result) {
        repeat(300) {
            if (result.bitmap == null && result.failure == null) {
                Thread.sleep(10)
                idleMain()
            }
        }
    }

    @Test
    fun loadBitmapFailsOnEmptyOrMissingSourceAndDecodesAFile() {
        val empty = Result()
        // An empty source fails at once: the call returns null and onFail has already run without
        // any wait.
        assertNull(runtime.loadBitmap("", 0, 0, empty))
        assertEquals("loadBitmap: src is empty", empty.failure)

        val missing = Result()
        // A missing file fails asynchronously, with a message that begins with the same prefix.
        runtime.loadBitmap("missing.png", 0, 0, missing)
        await(missing)
        assertTrue(missing.failure!!.startsWith("loadBitmap:"))

        // Writes an 8×6 PNG into filesDir, where the test expects the relative source "img.png" to
        // be found.
        File(activity.filesDir, "img.png").outputStream().use {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val loaded = Result()
        assertNotNull(runtime.loadBitmap("img.png", 0, 0, loaded))
        await(loaded)
        assertEquals(8, loaded.bitmap!!.width)
        assertEquals(6, loaded.bitmap!!.height)
    }

    @Test
    fun destroyRuntimeTearsDownOnce() {
        var exits = 0
        runtime.addAppEventListener("onExit") { exits++ }
        CEventManager.addAppEventListener(1, "onExit") { exits++ }
        // Called twice: exits reaches 2 because the runtime listener and the CEventManager
        // listener each run once, so the second call adds nothing.
        runtime.destroyRuntime()
        runtime.destroyRuntime()
        assertEquals(2, exits)
        assertFalse(Bridge.isAppCreated(1))
        assertFalse(CEventManager.hasAppEventListener(1, "onExit"))
        // After teardown the runtime refuses to restart.
        assertFalse(runtime.restartRuntime(1))
    }

    @Test
    fun restartClosesPagesWithoutWaitingThenStartsTheAppAgain() {
        val old = runtime
        old.createPage(1, "pages/index", utsMapOf())
        old.pauseRoute()
        // The restart closes pages at once even though routes are paused, and a second request
        // during the same restart is refused.
        assertTrue(old.restartRuntime(42))
        assertFalse(old.restartRuntime(43))
        assertTrue(old.allPages.isEmpty())
        assertFalse(Bridge.isAppCreated(1))
        // The restart code passed in is recorded on HostEngine before the new app starts.
        assertEquals(42L, HostEngine.restartInTeardown)
        // The new runtime starts in work posted to the main looper, so it exists only after this
        // idle.
        idleMain()
        assertNotSame(old, runtime)
        assertTrue(runtime.isRunning())
        assertTrue(Bridge.isAppCreated(runtime.id))
        assertSame(runtime, UniApp.current)
        // A module call after the restart still shows a toast, so module dispatch works against
        // the new runtime.
        callModule("_uni-prompt", 0, options("title" to "Back"))
        assertEquals("Back", ShadowToast.getTextOfLatestToast())
        assertFalse(old.restartRuntime(44))
    }
}
