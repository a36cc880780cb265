/*
 * Player error event carrying a non-null ValsaFenException with its code.
 */
package com.valsafen.android.api.event.player

import com.valsafen.android.api.error.ValsaFenException

interface ErrorEvent : PlayerEvent<ErrorEvent> {
    val errorObject: ValsaFenException
}
