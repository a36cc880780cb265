/*
 * Player event for CONTENTPROTECTIONSUCCESS, carrying an optional media track type string.
 */
package com.valsafen.android.api.event.player

interface ContentProtectionSuccessEvent : PlayerEvent<ContentProtectionSuccessEvent> {
    val mediaTrackType: String?
}
