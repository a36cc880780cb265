/*
 * Parcels a Format by writing its Bundle form and rebuilding it with Format.fromBundle, using
 * Format's class loader to read the bundle.
 */
package com.valsafen.android.internal.text

import android.os.Parcel
import androidx.media3.common.Format
import kotlinx.parcelize.Parceler

internal object FormatParceler : Parceler<Format> {
    override fun create(parcel: Parcel): Format =
        parcel.readBundle(Format::class.java.classLoader)!!.let(Format::fromBundle)

    override fun Format.write(parcel: Parcel, flags: Int) {
        parcel.writeBundle(toBundle())
    }
}
