/*
 * Holds the log tag used when destroy logs an ignored handler exception.
 */
package com.valsafen.android.internal.ads.custom

internal object ServerSideAdIntegrationConstants {
    const val TAG = "ServerSideAdIntegration"
}
