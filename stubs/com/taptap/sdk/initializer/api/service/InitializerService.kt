// Stand-in for the SDK's initializer: answers the achievement URLs that the game's set-up gives it.
package com.taptap.sdk.initializer.api.service

interface InitializerService {
    fun getAchievementUrl(type: String): String?
}

class InitializerServiceImpl(private val urls: Map<String, String>) : InitializerService {
    override fun getAchievementUrl(type: String): String? = urls[type]
}
