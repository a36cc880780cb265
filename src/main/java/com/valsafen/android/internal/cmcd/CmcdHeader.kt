/*
 * Maps each of the five CMCD groups to its HTTP header name.
 */
package com.valsafen.android.internal.cmcd

internal enum class CmcdHeader(val key: String) {
    OBJECT("CMCD-Object"),
    REQUEST("CMCD-Request"),
    SESSION("CMCD-Session"),
    STATUS("CMCD-Status"),
    STATES("CMCD-States");
}
