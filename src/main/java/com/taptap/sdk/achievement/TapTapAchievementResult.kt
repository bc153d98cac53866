/*
 * Built from a 200 answer; currentSteps is the server's count after this call.
 */
package com.taptap.sdk.achievement

data class TapTapAchievementResult(
    val achievementId: String,
    val achievementName: String,
    val achievementType: TapTapAchievementType,
    val currentSteps: Int
)
