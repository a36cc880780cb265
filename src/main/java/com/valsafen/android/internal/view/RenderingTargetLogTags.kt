/*
 * Holds the log tag shared by rendering-target logging.
 */
package com.valsafen.android.internal.view

internal class RenderingTargetLogTags {
    companion object {
        const val TAG = "THEO_RenderingTarget"
    }
}
