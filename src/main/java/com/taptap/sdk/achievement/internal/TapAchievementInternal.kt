/*
 * Runs each unlock or increment as one POST on its own worker thread. The parsed answer, or the
 * error, is then posted to the main looper, where the single registered callback hears it. The
 * callback and the toast flag are plain shared fields, read when an answer arrives rather than
 * when the call is made.
 */
package com.taptap.sdk.achievement.internal

import android.os.Handler
import android.os.Looper
import android.widget.Toast

import com.taptap.sdk.achievement.TapAchievementCallback
import com.taptap.sdk.achievement.TapTapAchievementResult
import com.taptap.sdk.achievement.TapTapAchievementType
import com.taptap.sdk.achievement.web.AchievementWebFragment
import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.login.api.LoginService

import java.net.HttpURLConnection
import java.net.URL

import kotlin.concurrent.thread

import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

internal fun logInfo(message: String) = TapLogger.logi("TapAchievement", message)

/**
 * Sends unlocks and increments to the achievement server; answers reach the callback on the main thread.
 */
internal object TapAchievementInternal : KoinComponent {
    /** The answer's code when this call unlocked the achievement. */
    private const val CODE_UNLOCKED = 1

    // The page's getCommonParams answer carries these, as the tests show.
    var clientId = ""
    var clientToken = ""
    // Only one callback is kept: registering again replaces it, and while it is null every answer
    // is dropped.
    var callback: TapAchievementCallback? = null
    var toastEnable = true

    fun unlock(achievementId: String) = send(achievementId, "unlock?id=$achievementId")

    fun increment(achievementId: String, steps: Int) =
        send(achievementId, "increment?id=$achievementId&steps=$steps")

    fun showAchievements() = onMain {
        AchievementWebFragment().show(TapTapKit.activity.fragmentManager, "TapAchievementWeb")
    }

    // Each call starts its own thread at once, so two calls in flight may answer in either order.
    private fun send(achievementId: String, path: String) = thread {
        try {
            // If the api URL is null, the text starts with "null/", which has no protocol, so URL
            // throws and the catch reports -1.
            val connection = URL("${get<InitializerService>().getAchievementUrl("api")}/$path")
                .openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            // When signed out, or when the account has no token, no Authorization header is sent;
            // the test server then answers 401.
            get<LoginService>().currentTapAccount?.accessToken?.let {
                connection.setRequestProperty("Authorization", "MAC id=\"${it.kid}\"")
            }
            // Reading responseCode sends the request. Only 200 is parsed; any other status becomes
            // errorCode, with the error body as the message.
            val code = connection.responseCode
            val ok = code == HttpURLConnection.HTTP_OK
            val body = (if (ok) connection.inputStream else connection.errorStream).reader().use { it.readText() }
            if (ok) {
                val json = JSONObject(body)
                // A missing key or an unknown type name throws here and ends in the -1 failure.
                val result = TapTapAchievementResult(
                    json.getString("achievementId"),
                    json.getString("achievementName"),
                    TapTapAchievementType.valueOf(json.getString("achievementType")),
                    json.getInt("currentSteps")
                )
                onMain { success(json.getInt("code"), result) }
            } else {
                failure(achievementId, code, body)
            }
        } catch (e: Exception) {
            failure(achievementId, -1, e.toString())
        }
    }

    private fun failure(achievementId: String, errorCode: Int, errorMessage: String) = onMain {
        callback?.onAchievementFailure(achievementId, errorCode, errorMessage)
    }

    private fun success(code: Int, result: TapTapAchievementResult) {
        if (code == CODE_UNLOCKED && toastEnable) {
            Toast.makeText(TapTapKit.getContext(), result.achievementName, Toast.LENGTH_SHORT).show()
        }
        callback?.onAchievementSuccess(code, result)
    }

    private fun onMain(block: () -> Unit) = Handler(Looper.getMainLooper()).post(block)
}
