/*
 * Tests the WeChat login provider in two situations: failures that happen before any request is
 * sent, and the full round trip in which a pending login receives WeChat's answer through
 * WXEntryActivity. Both the success and the fail callback append to one shared list, so each index
 * matches a login call in call order. The app id is written into the package meta-data under
 * "WX_APPID". WeChat is faked by installing a package that carries the signature the SDK checks.
 */
package uts.sdk.modules.DCloudUniOauthWeixin

import android.app.Activity
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelmsg.SendAuth
import io.dcloud.uniapp.extapi.`$off`
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.getProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.startApp
import uts.sdk.modules.DCloudUniOauth.IOauthFail
import uts.sdk.modules.DCloudUniOauth.LoginOptions
import uts.sdk.modules.DCloudUniOauth.LoginSuccess
import uts.sdk.modules.DCloudUniWeixinCommon.WXEntryActivity

@RunWith(RobolectricTestRunner::class)
class OauthWeixinTest {
    /**
     * Shared by the success and fail callbacks, so the order of entries is the order of the
     * callbacks.
     */
    private val results = ArrayList<Any>()

    private fun login(provider: Any?, onlyAuthorize: Boolean? = null) =
        (provider as UniOAuthWeixinProvider).login(LoginOptions(onlyAuthorize, { results.add(it) }, { results.add(it) }))

    /**
     * Writes "wx1" as WX_APPID into the application's meta-data, where these tests expect the
     * provider to find its app id.
     */
    private fun setAppId(activity: Activity) =
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).applicationInfo!!.metaData.putString("WX_APPID", "wx1")

    /**
     * Casts every result from the given index on to IOauthFail, so a success in that range throws.
     */
    private fun errCodes(from: Int) = results.drop(from).map { (it as IOauthFail).errCode }

    @Before
    fun reset() = `$off`(OauthWeixinUniErrorSubject, null)

    @Test
    fun loginFailsWithoutAppIdOrWeChat() {
        val activity = startApp().get()
        // This login runs before the app id is set and fails with 1310500. The next one has the id
        // but no WeChat package installed, so it fails with 1310502.
        login(UTSAndroid.getProvider("oauth", "weixin"))
        setAppId(activity)
        login(UniOAuthWeixinProviderImpl())
        assertEquals(listOf(1310500, 1310502), errCodes(0))
        assertEquals(OauthWeixinUniErrors[1310500], (results[0] as IOauthFail).errMsg)
        // The message is a fixed prefix for 1310507, with the given reason appended after "the
        // reason: ".
        assertEquals("微信 API 请求失败, the reason: timeout", OauthWeixinFailImpl(1310507, "timeout").errMsg)
    }

    @Test
    fun pendingLoginTurnsTheWeChatAnswerIntoItsResult() {
        val activity = startApp().get()
        setAppId(activity)
        // WeChat installed: a package carrying the signature the SDK checks
        val field = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
        field.isAccessible = true
        shadowOf(activity.packageManager).installPackage(PackageInfo().also { it.packageName = "com.tencent.mm"; it.signatures = arrayOf(Signature(field.get(null) as String)) })
        val provider = UniOAuthWeixinProviderImpl()
        // Four logins, answered with errCode 0 as a full login, 0 with onlyAuthorize, -2, and -4.
        for ((errCode, onlyAuthorize) in listOf(0 to false, 0 to true, -2 to null, -4 to null)) {
            login(provider, onlyAuthorize)
            // WeChat answers the way the SDK sends: to <package>.wxapi.WXEntryActivity
            val answer = Bundle().also { SendAuth.Resp().apply { this.errCode = errCode; code = "c$errCode"; state = "s" }.toBundle(it); it.putString("wx_token_key", "com.tencent.mm.openapi.token") }
            // The answer is delivered the way the SDK sends it. The activity start it triggers is
            // captured by the shadow.
            MMessageActV2.send(activity, MMessageActV2.Args().also { it.targetPkgName = activity.packageName; it.content = "weixin://"; it.bundle = answer })
            val intent = shadowOf(activity).nextStartedActivity
            // The intent names the package's wxapi.WXEntryActivity alias, and resolving that alias
            // yields WXEntryActivity as its target.
            assertEquals("calvevo.AeroLeap.wxapi.WXEntryActivity", intent.component!!.className)
            val target = activity.packageManager.resolveActivity(intent, 0)!!.activityInfo.targetActivity
            assertEquals(WXEntryActivity::class.java.name, target)
            // Launching the entry activity with this intent hands the answer to the pending login.
            Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup()
        }
        val full = results[0] as LoginSuccess
        assertEquals("c0", full.token)
        assertEquals("s", full.data["state"])
        // An onlyAuthorize login succeeds with empty data.
        assertEquals(mapOf<String, Any?>(), (results[1] as LoginSuccess).data.toMap())
        // Answer -2 maps to 1310509 and -4 maps to 1310503.
        assertEquals(listOf(1310509, 1310503), errCodes(2))
    }
}
