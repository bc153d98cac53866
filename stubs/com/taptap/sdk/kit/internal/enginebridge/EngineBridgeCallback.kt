// Stand-in for the SDK kit's engine bridge callback.
package com.taptap.sdk.kit.internal.enginebridge

fun interface EngineBridgeCallback {
    fun onResult(result: String)
}
