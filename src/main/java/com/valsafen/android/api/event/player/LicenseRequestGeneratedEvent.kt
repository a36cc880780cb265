/*
 * Player event carrying the key system of a generated licence request, which may be null.
 */
package com.valsafen.android.api.event.player

import com.valsafen.android.api.contentprotection.KeySystemId

interface LicenseRequestGeneratedEvent : PlayerEvent<LicenseRequestGeneratedEvent> {
    val keySystemId: KeySystemId?
}
