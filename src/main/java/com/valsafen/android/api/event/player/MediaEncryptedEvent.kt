/*
 * Player event for ENCRYPTED, carrying the position and optional init data with its type.
 */
package com.valsafen.android.api.event.player

interface MediaEncryptedEvent : PlayerEvent<MediaEncryptedEvent> {
    val currentTime: Double
    val initData: String?
    val initDataType: String?
}
