/*
 * Holds one JavaScript bridge message; every field is optional and mutable, defaulting to null.
 */
package com.taptap.sdk.achievement.web

internal data class WebViewJavascriptBridgeMessage(
    var data: Any? = null,
    var callbackId: String? = null,
    var handlerName: String? = null,
    var responseId: String? = null,
    var responseData: Any? = null,
)
