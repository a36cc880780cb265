package com.valsafen.android.api.cast.chromecast

/**
 * A cast failure: the cast framework's status code and what went wrong.
 */
class CastError(val errorCode: Int, val description: String)
