/*
 * Pairs a minimum and a maximum delay as integers, without range checks.
 */
package com.valsafen.android.internal.source

data class ForcePlayoutDelayInternal(val minimumDelay: Int, val maximumDelay: Int)
