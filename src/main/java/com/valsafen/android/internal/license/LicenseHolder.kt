/*
 * Holds one mutable license reference, null until a caller assigns one.
 */
package com.valsafen.android.internal.license

internal class LicenseHolder(
    var license: LicenseData? = null,
)
