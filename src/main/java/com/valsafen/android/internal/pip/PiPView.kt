/*
 * Contract for a view that enters and exits picture-in-picture, identified by theoId.
 */
package com.valsafen.android.internal.pip

internal interface PiPView {
    val theoId: Int
    fun enterPiP()
    fun exitPiP()
}
