/*
 * Drives the prompt module by method index: 0 shows a toast, 1 hides it, and 2 throws. Results are
 * read back through ShadowToast.
 */
package uts.sdk.modules.DCloudUniPrompt

import android.view.Gravity
import android.widget.LinearLayout
import android.widget.Toast
import io.dcloud.uts.UTSError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testsupport.ScriptFunction
import testsupport.callModule
import testsupport.options
import testsupport.startApp

@RunWith(RobolectricTestRunner::class)
class PromptTest {
	@Test
	fun toastShowsTitleThenSuccessAndHides() {
		startApp()
		val success = ScriptFunction()
		val complete = ScriptFunction()
		// With icon "none", the toast shows only the title text.
		callModule("_uni-prompt", 0, options("title" to "Saved", "icon" to "none", "success" to success.callback, "complete" to complete.callback))
		assertEquals("Saved", ShadowToast.getTextOfLatestToast())
		assertTrue(success.last is ShowToastSuccess)
		assertSame(success.last, complete.last)
		// Hiding cancels the latest toast.
		callModule("_uni-prompt", 1)
		assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled)
		assertThrows(UTSError::class.java) { callModule("_uni-prompt", 2) }
	}

	@Test
	fun iconDurationAndPositionShapeTheToast() {
		startApp()
		// Without icon "none", the toast gets a custom LinearLayout view. A duration of 3000 maps
		// to LENGTH_LONG, and position "top" sets top gravity.
		callModule("_uni-prompt", 0, options("title" to "Hi", "duration" to 3000, "position" to "top"))
		val toast = ShadowToast.getLatestToast()
		assertTrue(toast.view is LinearLayout)
		assertEquals(Toast.LENGTH_LONG, toast.duration)
		// The mask drops the horizontal gravity bits before comparing.
		assertEquals(Gravity.TOP, toast.gravity and Gravity.VERTICAL_GRAVITY_MASK)
	}
}
