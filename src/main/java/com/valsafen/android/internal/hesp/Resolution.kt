/*
 * Serializable width and height pair, stored as plain Ints without range checks.
 */
package com.valsafen.android.internal.hesp

import kotlinx.serialization.Serializable

@Serializable
data class Resolution (
    val width: Int,
    val height: Int
)
