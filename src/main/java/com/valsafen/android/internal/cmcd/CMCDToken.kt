/*
 * Gives a CMCD token string a distinct compile-time type.
 */
package com.valsafen.android.internal.cmcd

@JvmInline
value class CMCDToken(val value: String)
