/*
 * Holds connection options; forcePlayoutDelay defaults to null when omitted.
 */
package com.valsafen.android.internal.source

data class ConnectOptionsInternal(val forcePlayoutDelay: ForcePlayoutDelayInternal? = null) {}
