/*
 * Base of the ad break events; it adds the nullable break the event concerns.
 */
package com.valsafen.android.api.event.ads

import com.valsafen.android.api.ads.AdBreak

interface AdBreakEvent<E> : AdEvent<E> {
    val adBreak: AdBreak?
}
