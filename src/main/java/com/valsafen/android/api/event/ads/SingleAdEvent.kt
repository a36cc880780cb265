/*
 * Base of the one-ad events; it adds the nullable ad the event concerns.
 */
package com.valsafen.android.api.event.ads

import com.valsafen.android.api.ads.Ad

interface SingleAdEvent<E> : AdEvent<E> {
    val ad: Ad?
}
