// Stand-in for the SDK's login module, a sign-in service: holds one signed-in account, or none.
package com.taptap.sdk.login.api

import kotlinx.serialization.Serializable

interface LoginService {
    val currentTapAccount: TapTapAccount?
}

class TapTapAccount(val accessToken: AccessToken?)

@Serializable
class AccessToken(val kid: String, val tokenType: String, val macKey: String, val macAlgorithm: String)

class LoginServiceImpl(override var currentTapAccount: TapTapAccount?) : LoginService
