/*
 * Serializable segment holding an integer id and optional timeBounds text, which is null when
 * absent.
 */
package com.valsafen.android.internal.hesp

import kotlinx.serialization.Serializable

@Serializable
internal data class Segment(
    val id:Int,
    val timeBounds:String? = null,
)
