/*
 * Passes engine-bridge calls for incrementing, unlocking, showing achievements and toggling toasts
 * straight to TapTapAchievement, logging each call first. registerCallback installs one
 * TapAchievementCallback for the whole process, guarded by a companion AtomicBoolean, so only the
 * first EngineBridgeCallback passed in receives results and later calls only log. Each success or
 * failure event is flattened into a JSON string and handed to that callback's onResult.
 */
package com.taptap.sdk.achievement.unity.internal

import com.taptap.sdk.achievement.TapAchievementCallback
import com.taptap.sdk.achievement.TapTapAchievement
import com.taptap.sdk.achievement.TapTapAchievementResult
import com.taptap.sdk.achievement.TapTapAchievementType
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback

import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

internal class BridgeAchievementServiceImpl : BridgeAchievementService {
    override fun increment(achievementId: String, steps: Int) {
        TapLogger.logd("BridgeAchievementServiceImpl", "increment achievementId=$achievementId steps=$steps")
        TapTapAchievement.increment(achievementId, steps)
    }

    override fun unlock(achievementId: String) {
        TapLogger.logd("BridgeAchievementServiceImpl", "unlock achievementId=$achievementId")
        TapTapAchievement.unlock(achievementId)
    }

    override fun showAchievements() {
        TapLogger.logd("BridgeAchievementServiceImpl", "showAchievements")
        TapTapAchievement.showAchievements()
    }

    override fun setToastEnable(enable: Boolean) {
        TapLogger.logd("BridgeAchievementServiceImpl", "setToastEnable enable=$enable")
        TapTapAchievement.setToastEnable(enable)
    }

    override fun registerCallback(callback: EngineBridgeCallback) {
        TapLogger.logd("BridgeAchievementServiceImpl", "registerCallback")
        // compareAndSet lets exactly one caller win across all instances, because the flag lives
        // in the companion object; any later registration, even from a new instance, falls to the
        // else branch and its callback is never wired up.
        if (hasRegisterCallback.compareAndSet(false, true)) {
            TapTapAchievement.registerCallback(object : TapAchievementCallback {
                override fun onAchievementSuccess(code: Int, result: TapTapAchievementResult?) {
                    val resultObj = JSONObject()
                    resultObj.put("state", "success")
                    resultObj.put("code", code)

                    val resultInfo = JSONObject()
                    // With a null result these puts pass null values, and org.json then leaves
                    // those keys out rather than writing null.
                    resultInfo.put("achievementId", result?.achievementId)
                    resultInfo.put("achievementName", result?.achievementName)
                    // Any type other than PLATINUM, including a missing result, is reported as
                    // NORMAL.
                    resultInfo.put(
                        "achievementType",
                        if (result?.achievementType == TapTapAchievementType.PLATINUM)
                            "PLATINUM" else "NORMAL"
                    )
                    resultInfo.put("currentSteps", result?.currentSteps)
                    // The details are nested as a JSON string, not an object, so the receiver has
                    // to parse the result field a second time.
                    resultObj.put("result", resultInfo.toString())

                    callback.onResult(resultObj.toString())
                }

                override fun onAchievementFailure(
                    achievementId: String,
                    errorCode: Int,
                    errorMessage: String
                ) {
                    // Failure payloads are flat, with no nested result string, and carry the
                    // message under errorMsg.
                    val resultObj = JSONObject()
                    resultObj.put("state", "failure")
                    resultObj.put("achievementId", achievementId)
                    resultObj.put("errorCode", errorCode)
                    resultObj.put("errorMsg", errorMessage)
                    callback.onResult(resultObj.toString())
                }
            })
        } else {
            TapLogger.logd("BridgeAchievementServiceImpl", "registerCallback has been registered")
        }
    }

    companion object {
        /**
         * Shared by every instance, so registration succeeds at most once per process.
         */
        private val hasRegisterCallback = AtomicBoolean(false)
    }
}
