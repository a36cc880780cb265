/*
 * Serializable value holding device locale, OS, screen and timezone details; model and userAgent
 * default to null, so input may omit them.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.Serializable

@Serializable
public data class Device(
    val locale: String,
    val model: String? = null,
    val os: String,
    val osVersion: String,
    val pixelRatio: Double,
    val screenSize: ScreenSize,
    val timezone: String,
    val userAgent: String? = null
)
