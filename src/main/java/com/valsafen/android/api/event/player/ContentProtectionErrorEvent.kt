/*
 * Player event for content protection failures, carrying the ContentProtectionException with its
 * ErrorCode.
 */
package com.valsafen.android.api.event.player

import com.valsafen.android.api.error.ContentProtectionException

interface ContentProtectionErrorEvent : PlayerEvent<ContentProtectionErrorEvent> {
    val errorObject: ContentProtectionException
}
