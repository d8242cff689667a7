/*
 * Tests the weixin-common module by index. 0 returns a WXEntryActivity. 1 turns a WeChat response
 * into an app event and finishes the given entry. 2 handles a request by finishing only. 3 throws
 * UTSError.
 */
package uts.sdk.modules.DCloudUniWeixinCommon

import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import io.dcloud.uniapp.extapi.`$off`
import io.dcloud.uniapp.extapi.`$on`
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testsupport.callModule
import testsupport.startApp

@RunWith(RobolectricTestRunner::class)
class WXEntryActivityTest {
    @Test
    fun responsesBecomeAppEventsAndRequestsOnlyFinish() {
        startApp()
        val m = "_uni-weixin-common"
        assertTrue(callModule(m, 0) is WXEntryActivity)
        val events = ArrayList<Pair<String, UTSJSONObject>>()
        val names = listOf("uni-oauth-weixin", "uni-share-weixin")
        // Resets and then listens on both event names, in order. The auth response goes to the
        // first name and the share response to the second.
        names.forEach { name -> `$off`(name, null); `$on`(name) { events.add(name to it) } }
        // Three separate entry activities, one for each call, so that each one's finishing can be
        // checked.
        val entries = List(3) { Robolectric.buildActivity(WXEntryActivity::class.java).setup().get() }
        callModule(m, 1, entries[0], SendAuth.Resp().also { it.code = "c1"; it.state = "s1"; it.lang = "zh"; it.country = "CN"; it.authResult = true })
        callModule(m, 1, entries[1], SendMessageToWX.Resp().also { it.errCode = -2; it.transaction = "t1" })
        // A request produces no event: the events list below holds exactly two.
        callModule(m, 2, entries[2], SendAuth.Req())
        // Listeners are removed before the assertions, so they do not outlive the test even if an
        // assertion fails.
        names.forEach { `$off`(it, null) }
        assertTrue(entries.all { it.isFinishing })
        assertEquals(names, events.map { it.first })
        // The auth response's fields are flattened into JSON. errCode defaults to 0 and the unset
        // url becomes null.
        assertEquals(mapOf("errCode" to 0, "authResult" to true, "code" to "c1", "country" to "CN", "lang" to "zh", "state" to "s1", "url" to null), events[0].second.toMap())
        assertEquals(mapOf("transaction" to "t1", "errCode" to -2, "errStr" to null), events[1].second.toMap())
        assertThrows(UTSError::class.java) { callModule(m, 3) }
    }
}
