package com.valsafen.android.internal.drm

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.drm.MediaDrmCallback
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.internal.global.PlayerGlobalImpl
import com.valsafen.android.internal.player.media3.SourcePayload
import org.robolectric.util.ReflectionHelpers

/** The registry of the player's global object, where it registers the eight vendor integrations. */
fun vendorRegistry(context: Context) = PlayerGlobalImpl.getSharedInstance(context).contentProtectionIntegrationInitProvider

/** The media item the player hands to media3 for a source with [drm]. */
fun mediaItem(drm: DRMConfiguration): MediaItem = MediaItem.Builder().setUri("https://example.invalid/a.mpd")
    .setMediaMetadata(MediaMetadata.Builder().setExtras(SourcePayload(TypedSource("https://example.invalid/a.mpd", drm), emptyList()).toBundle()).build())
    .build()

/** The callback media3 calls for the sessions of [manager]. */
fun DrmSessionManager.callback(): MediaDrmCallback = ReflectionHelpers.getField(this, "callback")
