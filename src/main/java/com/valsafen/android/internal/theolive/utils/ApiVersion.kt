/*
 * Lists the discovery API versions, which pick URL layout and parser.
 */
package com.valsafen.android.internal.theolive.utils

internal enum class ApiVersion {
    V1, V2, V3
}
