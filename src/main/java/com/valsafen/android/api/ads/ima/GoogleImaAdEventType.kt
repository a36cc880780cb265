/*
 * Lists the IMA ad event kinds. Each value is itself an EventType key, so listeners of
 * GoogleImaAdEvent are added under these constants.
 */
package com.valsafen.android.api.ads.ima

import com.valsafen.android.api.event.EventType

/**
 * The IMA ad events. The order up to AD_BREAK_ENDED is the IMA SDK's, which the DAI wrapper
 * forwards by.
 */
enum class GoogleImaAdEventType : EventType<GoogleImaAdEvent> {
    /**
     * Kotlin gives each value its declaration index as its ordinal, so inserting or moving values
     * before AD_BREAK_ENDED shifts the ordinals that forwarding by order depends on.
     */
    ALL_ADS_COMPLETED,
    AD_BREAK_FETCH_ERROR,
    CLICKED,
    COMPLETED,
    CUEPOINTS_CHANGED,
    CONTENT_PAUSE_REQUESTED,
    CONTENT_RESUME_REQUESTED,
    FIRST_QUARTILE,
    LOG,
    AD_BREAK_READY,
    MIDPOINT,
    PAUSED,
    RESUMED,
    SKIPPABLE_STATE_CHANGED,
    SKIPPED,
    STARTED,
    TAPPED,
    ICON_TAPPED,
    ICON_FALLBACK_IMAGE_CLOSED,
    THIRD_QUARTILE,
    LOADED,
    AD_PROGRESS,
    AD_BUFFERING,
    AD_BREAK_STARTED,
    AD_BREAK_ENDED,
    AD_PERIOD_STARTED,
    AD_PERIOD_ENDED,
    PAUSE_AD_READY,
    AD_ERROR,
    UNKNOWN,
}
