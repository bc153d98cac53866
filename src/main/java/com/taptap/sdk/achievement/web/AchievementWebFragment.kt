/*
 * Shows the achievement web page in a full-screen dialog with no title and a transparent
 * background, hosting an AchievementWebView. When the view is created it loads the URL from
 * InitializerService with a layoutOrientation query parameter, makes the close icon dismiss the
 * dialog, and registers a getCommonParams bridge handler. That handler returns SDK headers, client
 * credentials, the device id and the current access token to the page. The close icon's margins
 * change with orientation, using the closeIcon reference stored in onViewCreated.
 */
package com.taptap.sdk.achievement.web

import android.app.Dialog
import android.app.DialogFragment
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView

import com.taptap.sdk.achievement.R
import com.taptap.sdk.achievement.internal.TapAchievementInternal
import com.taptap.sdk.achievement.internal.logInfo
import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.extensions.toPx
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.kit.internal.utils.PlatformXUA
import com.taptap.sdk.login.api.LoginService

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Uses the framework android.app.DialogFragment; the login and initializer services are resolved
 * lazily through Koin on first use.
 */
internal class AchievementWebFragment : DialogFragment(), KoinComponent {

    private val loginService: LoginService by inject()
    private val initializerService: InitializerService by inject()

    private var webView: AchievementWebView? = null
    private var closeIcon: ImageView? = null

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Landscape gets a top margin of 20 and a right margin of 40; every other orientation gets
        // 16 and 16. All values pass through toPx.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            val layoutParams = closeIcon?.layoutParams as? FrameLayout.LayoutParams
            layoutParams?.topMargin = 20f.toPx()
            layoutParams?.rightMargin = 40f.toPx()
            closeIcon?.layoutParams = layoutParams
        } else {
            val layoutParams = closeIcon?.layoutParams as? FrameLayout.LayoutParams
            layoutParams?.topMargin = 16f.toPx()
            layoutParams?.rightMargin = 16f.toPx()
            closeIcon?.layoutParams = layoutParams
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // A window feature has to be requested before the dialog's content is set, so this happens
        // right after the dialog is built.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater?.inflate(R.layout.fragment_achievement_web, container, false)
    }

    override fun onStart() {
        super.onStart()

        // Sizing happens in onStart, when the dialog and its window exist; MATCH_PARENT in both
        // dimensions plus the transparent background lets the page fill the screen.
        val dialog = dialog
        if (dialog != null) {
            val window = dialog.window
            if (window != null) {
                val attributes = window.attributes
                window.setBackgroundDrawableResource(android.R.color.transparent)
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                )
                attributes.width = WindowManager.LayoutParams.MATCH_PARENT
                attributes.height = WindowManager.LayoutParams.MATCH_PARENT
                window.attributes = attributes
            }
        }
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        webView = view?.findViewById(R.id.achv_web_webview)

        // If no URL comes back for the webview key, nothing is loaded, but the close icon and
        // bridge handler are still set up.
        val achievementUrl = initializerService.getAchievementUrl("webview")
        if (achievementUrl != null) {
            val builder = Uri.parse(achievementUrl).buildUpon()
            // Only portrait maps to portrait; any other value, including an undefined orientation,
            // is sent as landscape.
            builder.appendQueryParameter(
                "layoutOrientation",
                if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    "portrait"
                } else {
                    "landscape"
                }
            )
            val url = builder.build()
            webView?.loadUrl(url.toString())
        }

        view?.findViewById<ImageView>(R.id.achv_web_close)?.let { icon ->
            closeIcon = icon
            icon.setOnClickListener {
                dismissAllowingStateLoss()
            }
        }
        initJsb()
    }

    private fun initJsb() {
        // The app's debuggable flag decides whether WebView content can be inspected remotely;
        // this static setting covers every WebView in the process.
        val debuggable =
            (TapTapKit.getContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        WebView.setWebContentsDebuggingEnabled(debuggable)

        // The handler ignores its data argument and answers with one JSON string of fixed headers,
        // credentials, token and device id.
        webView?.registerHandler("getCommonParams") { data, callback ->
            val result = JSONObject()
            result.put("User-Agent", PlatformXUA.getTrackUA())
            result.put("X-Tap-Platform", "Android")
            result.put("X-Tap-SDK-Module", "TapAchievement")
            result.put("X-Tap-SDK-Module-Version", "4.5.2")
            result.put("X-Tap-SDK-Artifact", "Android")

            val clientId = TapAchievementInternal.clientId
            result.put("clientId", clientId)

            val clientToken = TapAchievementInternal.clientToken
            result.put("clientToken", clientToken)

            // The access token is passed to the page as a serialized JSON string
            val token = loginService.currentTapAccount?.accessToken
            // With no logged-in account the field still holds a string, the error object with err
            // "failed" and msg "empty access token", so the page must tell the two shapes apart.
            val accessToken = if (token == null) {
                errResponse2Json("failed", "empty access token")
            } else {
                Json.encodeToString(token)
            }
            result.put("accessToken", accessToken)

            val deviceId = TapIdentifierUtil.getDeviceId(TapTapKit.getContext())
            // A null device id becomes an empty string, so the key is always present.
            result.put("X-Tap-Device-Id", deviceId ?: "")
            logInfo("jsb getCommonParams")
            // With a null callback the result is built but dropped.
            callback?.onResult(result.toString())
        }
    }

    private fun errResponse2Json(err: String, msg: String): String {
        val ret = JSONObject()
        // If building the object throws, the caller gets an empty JSON object instead.
        return try {
            ret.put("err", err)
            ret.put("msg", msg)
            ret.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            "{}"
        }
    }
}
