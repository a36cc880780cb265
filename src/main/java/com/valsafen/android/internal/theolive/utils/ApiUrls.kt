/*
 * Holds the discovery base addresses for publications, distributions and v3, each paired with a
 * staging counterpart; all are private to this file.
 */
package com.valsafen.android.internal.theolive.utils

private const val THEOLIVE_API_URL = "https://discovery.theo.live/v2/publications/"
private const val THEOLIVE_API_DEV_URL = "https://discovery.staging.example/v2/publications/"
private const val THEOLIVE_API_V2_URL = "https://discovery.theo.live/v2/distributions/"
private const val THEOLIVE_API_DEV_V2_URL = "https://discovery.staging.example/v2/distributions/"
private const val THEOLIVE_API_V3_URL = "https://discovery.theo.live/v3/"
private const val THEOLIVE_API_DEV_V3_URL = "https://discovery.staging.example/v3/"
