/*
 * Holds one on/off flag per kind of error data plus an optional metadata set; its companion builds
 * instances from a bitmask of the CAPTURE_ constants.
 */
package com.bugsnag.android

/**
 * Options controlling which data is captured for an error.
 *
 * Fields default to `true`.
 */
class ErrorCaptureOptions(
    var breadcrumbs: Boolean = true,
    var featureFlags: Boolean = true,
    var stacktrace: Boolean = true,
    var threads: Boolean = true,
    var user: Boolean = true,
    var metadata: Set<String>? = null,
) {
    companion object {
        const val CAPTURE_STACKTRACE = 1 shl 0
        const val CAPTURE_BREADCRUMBS = 1 shl 1
        const val CAPTURE_FEATURE_FLAGS = 1 shl 2
        const val CAPTURE_THREADS = 1 shl 3
        const val CAPTURE_USER = 1 shl 4
        /**
         * Equals 31, the five flag bits together.
         */
        const val CAPTURE_ALL = (1 shl 5) - 1

        @JvmStatic
        fun captureNothing() = captureOnly(0, emptySet())

        @JvmOverloads
        @JvmStatic
        fun captureOnly(fields: Int, metadata: Set<String>? = null) = ErrorCaptureOptions(
            breadcrumbs = fields and CAPTURE_BREADCRUMBS != 0,
            featureFlags = fields and CAPTURE_FEATURE_FLAGS != 0,
            stacktrace = fields and CAPTURE_STACKTRACE != 0,
            threads = fields and CAPTURE_THREADS != 0,
            user = fields and CAPTURE_USER != 0,
            metadata = metadata,
        )
    }
}
