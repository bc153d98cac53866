// Stand-in for the SDK kit's user-agent builder.
package com.taptap.sdk.kit.internal.utils

import android.os.Build

object PlatformXUA {
    fun getTrackUA(): String =
        "TapSDK-Android (${Build.MODEL}; Android ${Build.VERSION.RELEASE})"
}
