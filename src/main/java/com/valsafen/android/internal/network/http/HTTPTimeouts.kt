/*
 * Default connect and read timeouts, both 30,000 ms (30 seconds).
 */
package com.valsafen.android.internal.network.http

const val CONNECT_TIMEOUT_IN_MS = 30_000
const val READ_TIMEOUT_IN_MS = 30_000
