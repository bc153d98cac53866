/*
 * Each entry point forwards straight to TapAchievementInternal. unlock and increment each start
 * one server request. registerCallback and setToastEnable overwrite single shared settings, which
 * are read when answers arrive. showAchievements opens the web page.
 */
package com.taptap.sdk.achievement

import com.taptap.sdk.achievement.internal.TapAchievementInternal

/** The game's entry to achievements. */
object TapTapAchievement {
    fun unlock(achievementId: String) {
        TapAchievementInternal.unlock(achievementId)
    }

    fun increment(achievementId: String, steps: Int) {
        TapAchievementInternal.increment(achievementId, steps)
    }

    fun registerCallback(callback: TapAchievementCallback) {
        TapAchievementInternal.callback = callback
    }

    fun setToastEnable(enable: Boolean) {
        TapAchievementInternal.toastEnable = enable
    }

    fun showAchievements() {
        TapAchievementInternal.showAchievements()
    }
}
