/*
 * Implements WeChat login on Android through the WeChat open SDK. Construction reads the WeChat
 * app id from application meta-data, records whether WeChat is installed and registers an SDK
 * client, all of which login relies on. login checks configuration and installation, then sends an
 * authorization request. When the send succeeds, it registers a one-time listener on the
 * OauthWeixinUniErrorSubject event, whose errCode chooses the callbacks. Every path that reaches a
 * callback calls complete after success or fail.
 */
package uts.sdk.modules.DCloudUniOauthWeixin

import android.content.Context
import android.content.pm.PackageManager
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.dcloud.uniapp.extapi.once
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.numberEquals
import uts.sdk.modules.DCloudUniOauth.GetUserInfoOptions
import uts.sdk.modules.DCloudUniOauth.IOauthFail
import uts.sdk.modules.DCloudUniOauth.LoginOptions
import uts.sdk.modules.DCloudUniOauth.LoginSuccess

@Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
open class UniOAuthWeixinProviderImpl: UniOAuthWeixinProvider {
    override var isWeChatInstalled = false
    override var id = "weixin"
    override var description = "微信登录"

    override var isAppExist: Boolean? = false

    private var appId = ""
    private var api: IWXAPI? = null

    /**
     * Order matters: appId must be read first, because isInstalled() and createWXAPI both take it.
     */
    init {
        appId = getWXAppId()

        // Installation is checked only once here, and login reads this cached flag, so a later
        // install or removal of WeChat is not seen by this instance.
        val isInstalled = isInstalled()
        isWeChatInstalled = isInstalled
        isAppExist = isInstalled
        api = WXAPIFactory.createWXAPI(UTSAndroid.getAppContext(), appId)
        api?.registerApp(appId)
    }

    /**
     * 获取微信AppId
     */
    private fun getWXAppId(): String {
        val context = UTSAndroid.getAppContext()

        if (context == null) {
            return ""
        }

        val packageManager = context.getPackageManager()
        val packageName = context.getPackageName()
        val flag = PackageManager.GET_META_DATA
        val packageInfo = packageManager.getApplicationInfo(packageName, flag)
        val metaData = packageInfo.metaData
        // Defaults to an empty string when the WX_APPID meta-data entry, or all meta-data, is
        // absent, which login treats as not configured.
        return metaData?.getString("WX_APPID", "") ?: ""
    }

    /**
     * 判断微信是否安装
     */
    private fun isInstalled(): Boolean {
        // Builds its own SDK client only to query installation, because the api field is not yet
        // assigned when init calls this.
        val api = WXAPIFactory.createWXAPI(UTSAndroid.getAppContext(), appId)
        return api.isWXAppInstalled
    }

    /**
     * Checks run in order, app id and then installation; each failure calls fail, then complete,
     * and returns without sending a request.
     */
    override fun login(options: LoginOptions) {
        // 判断是否配置了APPID
        if (appId.length == 0) {
            val impl = OauthWeixinFailImpl(1310500)
            // 回调错误信息
            options.fail?.invoke(impl)
            options.complete?.invoke(impl)
            return
        }

        if (!isWeChatInstalled) {
            val impl = OauthWeixinFailImpl(1310502)
            // 回调错误信息
            options.fail?.invoke(impl)
            options.complete?.invoke(impl)
            return
        }

        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "wechat_sdk_dcloud_weixin_oauth"
        val result = api?.sendReq(req)

        // result is null when api is null and false when sendReq rejects the request; both fall
        // through to the 1310507 failure at the end.
        if (result == true) {
            // The handler runs once, for the first event on this subject; errCode 0 leads to
            // success, -2 to 1310509 and -4 to 1310503.
            once(OauthWeixinUniErrorSubject, fn@ fun (event: UTSJSONObject) {
                val errCode = event.getNumber("errCode")

                if (numberEquals(errCode, 0)) {
                    val onlyAuthorize = options.onlyAuthorize ?: false
                    val authResult = event.getBoolean("authResult", false)
                    val code = event.getString("code", "")
                    val country = event.getString("country", "")
                    val lang = event.getString("lang", "")
                    val state = event.getString("state", "")
                    val url = event.getString("url", "")
                    var authResultObj: UTSJSONObject? = null

                    // With onlyAuthorize true, data stays an empty object and only token carries
                    // the code.
                    if (onlyAuthorize != true) {
                        authResultObj = _uO(
                            "authResult" to authResult,
                            "code" to code,
                            "country" to country,
                            "lang" to lang,
                            "state" to state,
                            "url" to url
                        );
                    }

                    // token is the event's code, or "" when the event has none.
                    val loginSuccess = LoginSuccess(
                        data = if (authResultObj != null) {
                            authResultObj
                        } else {
                            _uO();
                        },
                        token = code,
                    );

                    // 回调登录成功信息
                    options.success?.invoke(loginSuccess)
                    options.complete?.invoke(loginSuccess)
                } else if (numberEquals(errCode, -2)) {
                    val impl = OauthWeixinFailImpl(1310509)
                    // 回调错误信息
                    options.fail?.invoke(impl)
                    options.complete?.invoke(impl)
                } else if (numberEquals(errCode, -4)) {
                    val impl = OauthWeixinFailImpl(1310503)
                    // 回调错误信息
                    options.fail?.invoke(impl)
                    options.complete?.invoke(impl)
                }
            });
            return
        }

        // Reached only when the request was not sent, so no listener was registered.
        val impl = OauthWeixinFailImpl(1310507)
        // 回调错误信息
        options.fail?.invoke(impl)
        options.complete?.invoke(impl)
    }

    override fun getUserInfo(options: GetUserInfoOptions) {
    }
}
