// Replacement for the app API's sign-in types (module uts.sdk.modules.DCloudUniOauth).
package uts.sdk.modules.DCloudUniOauth

import io.dcloud.uniapp.IUniError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class LoginOptions(
    open var onlyAuthorize: Boolean? = null,
    open var success: ((res: LoginSuccess) -> Unit)? = null,
    open var fail: ((err: IOauthFail) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null
) : UTSObject()

open class LoginSuccess(open var data: UTSJSONObject, open var token: String) : UTSObject()

interface IOauthFail : IUniError

open class GetUserInfoOptions : UTSObject()
