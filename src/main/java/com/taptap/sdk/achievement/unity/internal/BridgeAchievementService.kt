/*
 * The engine-facing twin of TapTapAchievement: answers reach the engine as strings through
 * EngineBridgeCallback.
 */
package com.taptap.sdk.achievement.unity.internal

import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback

interface BridgeAchievementService {
    fun increment(achievementId: String, steps: Int)

    fun unlock(achievementId: String)

    fun showAchievements()

    fun setToastEnable(enable: Boolean)

    fun registerCallback(callback: EngineBridgeCallback)
}
