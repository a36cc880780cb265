/*
 * Kinds of integration; the config builder keys per-kind settings by them.
 */
package com.valsafen.android.api

enum class IntegrationType {
    ANALYTICS,
    AWS_MEDIATAILOR,
    CAST,
    DVR,
    GOOGLE_DAI,
    GOOGLE_IMA,
    MEDIA3,
    MILLICAST,
    THEO_ADS,
    THEO_LIVE,
}
