/*
 * Carries a text track's source URI and kind as a media3 Metadata.Entry; TextTrackAdapter reads
 * the first such entry to take its kind ahead of role flags and its source as the track source,
 * and the class is Parcelable.
 */
package com.valsafen.android.internal.track

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import androidx.media3.common.Metadata
import com.valsafen.android.api.player.track.texttrack.TextTrackKind

internal data class TextTrackMetadata(
    val source: Uri?,
    val kind: TextTrackKind?
) : Metadata.Entry, Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(source, flags)
        // kind is written as a presence int followed by its enum name, so a null kind takes one
        // int; createFromParcel must read in this same order.
        kind?.let {
            dest.writeInt(1)
            dest.writeString(it.name)
        } ?: dest.writeInt(0)
    }

    override fun describeContents(): Int = 0

    override fun toString(): String = "ExoTextTrackMetadata(source=$source, kind=$kind)"

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TextTrackMetadata> = TextTrackMetadataCreator()
    }

    class TextTrackMetadataCreator : Parcelable.Creator<TextTrackMetadata> {
        /**
         * Reads the fields in write order; a kind name unknown to TextTrackKind makes valueOf
         * throw.
         */
        override fun createFromParcel(source: Parcel): TextTrackMetadata = TextTrackMetadata(
            source.readParcelable(TextTrackMetadata::class.java.classLoader),
            if (source.readInt() != 0)
                TextTrackKind.valueOf(source.readString()!!) else null
        )

        override fun newArray(size: Int): Array<TextTrackMetadata?> = arrayOfNulls(size)
    }
}
