package com.valsafen.android.api.cache

import com.valsafen.android.api.error.ErrorCode

/** Error thrown when something goes wrong while processing a [CachingTask]. */
@Suppress("CanBeParameter")
class CachingTaskError @JvmOverloads constructor(
    /** An error code describing the error in more detail. */
    val errorCode: ErrorCode,
    /** Extra information about the error. */
    val description: String,
    cause: Throwable? = null
) : Exception(description, cause)
