/*
 * A quality event that declares no fields of its own.
 */
package com.valsafen.android.api.event.track.mediatrack.quality

interface QualityUpdateEvent : QualityEvent<QualityUpdateEvent>
