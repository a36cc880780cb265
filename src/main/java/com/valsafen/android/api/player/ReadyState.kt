/*
 * Kotlin enums compare by declaration order, so compareTo ranks these constants by how much media
 * is available.
 */
package com.valsafen.android.api.player

/**
 * How much of the media is available, in increasing order.
 */
enum class ReadyState {
    HAVE_NOTHING,
    HAVE_METADATA,
    HAVE_CURRENT_DATA,
    HAVE_FUTURE_DATA,
    HAVE_ENOUGH_DATA,
}
