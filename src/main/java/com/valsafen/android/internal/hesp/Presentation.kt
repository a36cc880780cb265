/*
 * Serializable model of one presentation: its time bounds, audio tracks, video groups, current
 * time, and an optional base URL and content protection.
 */
package com.valsafen.android.internal.hesp

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Reading parent before it is assigned throws UninitializedPropertyAccessException.
 */
@Serializable
data class Presentation (
    val id: String,
    val timeBounds: TimeBounds,
    val audio: List<AudioTrack>,
    val video: List<VideoGroup>,
    val currentTime: ScaledValue,
    val baseUrl: String? = null,
    val protection: ContentProtection? = null
){
    // Back-reference to the owning manifest, set after parsing
    @Transient
    lateinit var parent: HespManifest
}
