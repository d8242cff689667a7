/*
 * Activity that receives WeChat Open SDK callbacks. On creation and on each new intent, it passes
 * the intent to an IWXAPI built from the app's WX_APPID manifest metadata, and that API calls back
 * onResp or onReq here. Auth results are emitted as "uni-oauth-weixin" and share results as
 * "uni-share-weixin". In every case the activity then closes itself with no transition animation.
 */
package uts.sdk.modules.DCloudUniWeixinCommon

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.dcloud.uniapp.extapi.`$emit`
import io.dcloud.uts._uO

public open class WXEntryActivity : Activity(), IWXAPIEventHandler {
    /**
     * Set in onCreate; the ?. calls skip handling while it is still null.
     */
    private var api: IWXAPI? = null;
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        this.api = WXAPIFactory.createWXAPI(this, getWXAppId());
        this.api?.handleIntent(getIntent(), this);
    }
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() returning the newest intent instead of the launch intent.
        this.setIntent(intent);
        this.api?.handleIntent(intent, this);
    }
    override fun onResp(resp: BaseResp) {
        if (resp.type == ConstantsAPI.COMMAND_SENDAUTH) {
            // The type check guards the property reads; a sendauth response of another class emits
            // nothing but still closes the activity.
            if (resp is SendAuth.Resp) {
                `$emit`("uni-oauth-weixin", _uO("errCode" to resp.errCode, "authResult" to resp.authResult, "code" to resp.code, "country" to resp.country, "lang" to resp.lang, "state" to resp.state, "url" to resp.url));
            }
        } else if (resp.type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            // Response types other than auth and share emit no event.
            `$emit`("uni-share-weixin", _uO("transaction" to resp.transaction, "errCode" to resp.errCode, "errStr" to resp.errStr));
        }
        this.finish();
        // Passing 0 for both animations makes this short-lived activity disappear without a
        // visible transition.
        this.overridePendingTransition(0, 0);
    }
    override fun onReq(req: BaseReq) {
        // Requests are not handled; the activity only closes.
        this.finish();
        this.overridePendingTransition(0, 0);
    }
    private fun getWXAppId(): String {
        // GET_META_DATA is needed, or metaData is not filled in and the appId read below finds
        // nothing.
        val info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        // info.metaData is null when the manifest declares no metadata at all; the appId is then empty.
        return info.metaData?.getString("WX_APPID", "") ?: "";
    }
}
