/*
 * Starts the app and drives the action-sheet module through callModule, using ScriptFunction
 * callbacks to count success and fail calls. A tapped item reports its index to success, while
 * cancelling or closing an open sheet calls fail. Calling method 10 throws.
 */
package uts.sdk.modules.DCloudUniActionSheet

import android.content.DialogInterface
import io.dcloud.uts.UTSError
import io.dcloud.uts._uA
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import testsupport.ScriptFunction
import testsupport.callModule
import testsupport.idleMain
import testsupport.options
import testsupport.startApp

@RunWith(RobolectricTestRunner::class)
class ActionSheetTest {
    @Test
    fun tapGivesIndexWhileCancelAndHideFail() {
        startApp()
        val success = ScriptFunction()
        val fail = ScriptFunction()
        val opts = options("itemList" to _uA("A", "B"), "cancelText" to "Close", "success" to success.callback, "fail" to fail.callback)
        callModule("_uni-actionSheet", 8, opts)
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertArrayEquals(arrayOf("A", "B"), shadowOf(dialog).items)
        // Tapping the second item reports tapIndex 1.
        shadowOf(dialog).clickOnItem(1)
        idleMain()
        assertEquals(1, (success.last as ShowActionSheetSuccess).tapIndex)
        assertEquals(0, fail.calls.size)
        callModule("_uni-actionSheet", 8, opts)
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        // cancelText labels the negative button.
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleMain()
        assertEquals(1, fail.calls.size)
        callModule("_uni-actionSheet", 8, opts)
        // Method 9, called while a sheet is open, ends it through fail, bringing fail to two calls
        // while success stays at one.
        callModule("_uni-actionSheet", 9)
        idleMain()
        assertEquals(2, fail.calls.size)
        assertEquals(1, success.calls.size)
        assertThrows(UTSError::class.java) { callModule("_uni-actionSheet", 10) }
    }
}
