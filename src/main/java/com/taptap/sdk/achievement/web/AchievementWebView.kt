/*
 * Exposes the view itself to page script as TapAchievementBridge. The page calls send with JSON
 * that names a handler, and that handler runs on the UI thread. A reply through its Callback is
 * evaluated in the page as window.TapAchievementBridge_onResponse. Messages for unregistered names
 * are dropped.
 */
package com.taptap.sdk.achievement.web

import android.content.Context
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebView

import org.json.JSONObject

/**
 * The page's web view; its JavaScript bridge carries WebViewJavascriptBridgeMessage JSON (see README).
 */
internal class AchievementWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {

    fun interface Callback {
        fun onResult(data: String)
    }

    private val handlers = HashMap<String, (data: Any?, callback: Callback?) -> Unit>()

    init {
        settings.javaScriptEnabled = true
        addJavascriptInterface(this, "TapAchievementBridge")
    }

    fun registerHandler(name: String, handler: (data: Any?, callback: Callback?) -> Unit) {
        handlers[name] = handler
    }

    @JavascriptInterface
    fun send(message: String) {
        val json = JSONObject(message)
        // Without a callbackId, optString gives "" and ifEmpty turns it into null, so the handler
        // gets no Callback.
        val request = WebViewJavascriptBridgeMessage(
            json.opt("data"), json.optString("callbackId").ifEmpty { null }, json.optString("handlerName")
        )
        // send is called off the UI thread; post moves dispatch, and so evaluateJavascript, onto
        // it.
        post {
            handlers[request.handlerName]?.invoke(request.data, request.callbackId?.let { id ->
                Callback { evaluateJavascript("window.TapAchievementBridge_onResponse(${response(id, it)})", null) }
            })
        }
    }

    /**
     * responseData stays a string, so a JSON result arrives double-encoded, as the tests show by
     * parsing it again.
     */
    private fun response(responseId: String, responseData: String) =
        JSONObject().put("responseId", responseId).put("responseData", responseData)
}
