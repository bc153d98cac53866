// Stand-in for the SDK kit's extensions.
package com.taptap.sdk.kit.internal.extensions

import android.content.res.Resources
import android.util.TypedValue

fun Float.toPx(): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, Resources.getSystem().displayMetrics).toInt()
