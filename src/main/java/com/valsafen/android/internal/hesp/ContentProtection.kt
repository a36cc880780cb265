package com.valsafen.android.internal.hesp

/**
 * The protection of a presentation or a switching set, as the manifest gives it.
 */
typealias ContentProtection = SwitchingSetProtection
