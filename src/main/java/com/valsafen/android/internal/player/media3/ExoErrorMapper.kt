/*
 * Sorts a media3 error code into one of four player error codes by numeric range. Each range is
 * half-open (until), starting at the first constant of one group and stopping just before the
 * first constant of the next. So ERROR_CODE_DECODER_INIT_FAILED itself, like any code below
 * ERROR_CODE_IO_UNSPECIFIED, falls to MEDIA_LOAD_ERROR.
 */
package com.valsafen.android.internal.player.media3

import androidx.media3.common.PlaybackException
import com.valsafen.android.api.error.ErrorCode

/**
 * Maps a media3 [PlaybackException] error code to the player's [ErrorCode] by its range:
 * input/output errors are network errors, parsing errors make the source invalid, DRM errors are
 * content protection errors, and everything else is a media load error.
 */
internal object ExoErrorMapper {
    fun fromExoErrorCode(exoErrorCode: Int): ErrorCode = when (exoErrorCode) {
        in PlaybackException.ERROR_CODE_IO_UNSPECIFIED until PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED -> ErrorCode.NETWORK_ERROR
        in PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED until PlaybackException.ERROR_CODE_DECODER_INIT_FAILED -> ErrorCode.SOURCE_INVALID
        in PlaybackException.ERROR_CODE_DRM_UNSPECIFIED until PlaybackException.ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED -> ErrorCode.CONTENT_PROTECTION_ERROR
        else -> ErrorCode.MEDIA_LOAD_ERROR
    }
}
