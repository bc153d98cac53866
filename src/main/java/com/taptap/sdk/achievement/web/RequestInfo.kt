/*
 * Pairs a request URL with its header map.
 */
package com.taptap.sdk.achievement.web

internal data class RequestInfo(
    val url: String,
    val headers: Map<String, String>
)
