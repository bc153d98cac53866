/*
 * Delivers achievement answers on the main thread; failures carry the HTTP status, or -1.
 */
package com.taptap.sdk.achievement

interface TapAchievementCallback {
    fun onAchievementSuccess(code: Int, result: TapTapAchievementResult?)

    fun onAchievementFailure(achievementId: String, errorCode: Int, errorMessage: String)
}
