/*
 * Helpers that translate between Media3 DRM types and the player's content-protection API. They
 * map scheme UUIDs to key system ids, and key system ids to configuration entries and request
 * subtypes. They also map request methods to DataSpec HTTP constants and wrap any error as a
 * Media3 DRM callback exception. The two runWith functions turn callback-style license hooks into
 * suspending calls: they hand a resuming callback to caller code and suspend until it fires, and
 * an error surfaces as a thrown exception.
 */
package com.valsafen.android.internal.drm

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.drm.MediaDrmCallbackException
import com.google.common.collect.ImmutableMap
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.contentprotection.LicenseRequestCallback
import com.valsafen.android.api.contentprotection.LicenseResponseCallback
import com.valsafen.android.api.contentprotection.RequestMethod
import com.valsafen.android.api.network.http.RequestSubType
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.KeySystemConfiguration
import java.util.UUID
import kotlin.coroutines.suspendCoroutine

/** Wraps an error in a [MediaDrmCallbackException] that has no associated request. */
internal fun MediaDrmCallbackException(e: Throwable): MediaDrmCallbackException {
    // No request was made, so the exception carries an empty URI for both the data spec and the
    // loaded URI, no response headers and zero bytes loaded.
    val uri = Uri.EMPTY
    return MediaDrmCallbackException(
        DataSpec.Builder().setUri(uri).build(),
        uri,
        ImmutableMap.of(),
        0L,
        e
    )
}

/**
 * Only Widevine has a certificate request subtype; every other key system gets UNKNOWN.
 */
internal fun getCertificateRequestSubType(id: KeySystemId): RequestSubType {
    return when (id) {
        KeySystemId.WIDEVINE -> RequestSubType.WIDEVINE_CERTIFICATE
        else -> RequestSubType.UNKNOWN
    }
}

/**
 * Returns null for any key system other than Widevine, PlayReady and ClearKey.
 */
internal fun getKeySystemConfiguration(
    configuration: DRMConfiguration,
    id: KeySystemId,
): KeySystemConfiguration? {
    return when (id) {
        KeySystemId.WIDEVINE -> configuration.widevine
        KeySystemId.PLAYREADY -> configuration.playready
        KeySystemId.CLEAR_KEY -> configuration.clearkey
        else -> null
    }
}

internal fun getLicenseRequestSubType(id: KeySystemId): RequestSubType {
    return when (id) {
        KeySystemId.WIDEVINE -> RequestSubType.WIDEVINE_LICENSE
        KeySystemId.PLAYREADY -> RequestSubType.PLAYREADY_LICENSE
        KeySystemId.CLEAR_KEY -> RequestSubType.CLEARKEY_LICENSE
        else -> RequestSubType.UNKNOWN
    }
}

/**
 * The common PSSH system id is treated as ClearKey, so common-format init data resolves to
 * CLEAR_KEY; any other unknown UUID yields null.
 */
internal fun keySystemFromUuid(uuid: UUID): KeySystemId? {
    return when (uuid) {
        C.WIDEVINE_UUID -> KeySystemId.WIDEVINE
        C.PLAYREADY_UUID -> KeySystemId.PLAYREADY
        C.CLEARKEY_UUID, C.COMMON_PSSH_UUID -> KeySystemId.CLEAR_KEY
        else -> null
    }
}

/** Suspends until the callback passed to [function] is completed. */
internal suspend fun runWithLicenseRequestCallback(function: (LicenseRequestCallback) -> Unit): LicenseResult {
    // The coroutine resumes when the callback's request, respond or error method is called; a
    // second call throws IllegalStateException, and if none is ever called the coroutine stays
    // suspended.
    return suspendCoroutine { continuation ->
        function(ResumingRequestCallback(continuation))
    }
}

/** Suspends until the callback passed to [function] is completed. */
internal suspend fun runWithLicenseResponseCallback(function: (LicenseResponseCallback) -> Unit): ByteArray {
    // The callback's respond yields the license bytes, and its error rethrows the given exception
    // at this suspension point.
    return suspendCoroutine { continuation ->
        function(ResumingResponseCallback(continuation))
    }
}

/**
 * Any method other than GET, POST and HEAD falls back to POST.
 */
internal fun toDataSpecHttpMethod(method: RequestMethod): Int {
    return when (method) {
        RequestMethod.GET -> DataSpec.HTTP_METHOD_GET
        RequestMethod.POST -> DataSpec.HTTP_METHOD_POST
        RequestMethod.HEAD -> DataSpec.HTTP_METHOD_HEAD
        else -> DataSpec.HTTP_METHOD_POST
    }
}
