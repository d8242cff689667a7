/*
 * Declares the provider contract for this oauth module: an isWeChatInstalled flag, id, description
 * and isAppExist, plus login and getUserInfo calls that take the shared DCloudUniOauth options.
 */
package uts.sdk.modules.DCloudUniOauthWeixin

import uts.sdk.modules.DCloudUniOauth.GetUserInfoOptions
import uts.sdk.modules.DCloudUniOauth.LoginOptions

interface UniOAuthWeixinProvider {
    var isWeChatInstalled: Boolean
    var id: String
    var description: String
    var isAppExist: Boolean?

    fun login(options: LoginOptions)

    fun getUserInfo(options: GetUserInfoOptions)
}
