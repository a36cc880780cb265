/*
 * Single-ad event for AD_ERROR that adds a nullable error text.
 */
package com.valsafen.android.api.event.ads

interface AdErrorEvent : SingleAdEvent<AdErrorEvent> {
    val error: String?
}
