// Stand-in for the SDK kit: keeps the game's activity that the game hands it, and logs to android.util.Log.
package com.taptap.sdk.kit.internal

import android.app.Activity
import android.util.Log

object TapTapKit {
    lateinit var activity: Activity

    fun getContext() = activity.applicationContext!!
}

object TapLogger {
    fun logd(tag: String, message: String) = Log.d(tag, message)

    fun logi(tag: String, message: String) = Log.i(tag, message)
}
