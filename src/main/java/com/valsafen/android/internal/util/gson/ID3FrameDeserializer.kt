/*
 * Turns a JSON ID3 frame into the ID3Frame subclass named by its id member, then lets Gson fill in
 * that subclass's fields. Exact ids are tried first, then the T and W prefixes, then a separate id
 * lookup, and anything left over becomes Unknown.
 */
package com.valsafen.android.internal.util.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.valsafen.android.api.player.track.texttrack.id3.ID3Frame
import com.valsafen.android.internal.player.track.texttrack.id3.YospaceId3Ids

import java.lang.reflect.Type

internal class ID3FrameDeserializer : JsonDeserializer<ID3Frame> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): ID3Frame {
        // An object without an id member throws here instead of becoming Unknown.
        val id = json.asJsonObject["id"].asString

        // Three-letter ids such as PIC, COM and GEO map to the same classes as their four-letter
        // forms. Because registration is for ID3Frame only, deserializing as a subclass does not
        // re-enter this method.
        return when (id) {
            "APIC", "PIC" -> context.deserialize(json, ID3Frame.AttachedPicture::class.java)
            "CHAP" -> context.deserialize(json, ID3Frame.Chapter::class.java)
            "COMM", "COM" -> context.deserialize(json, ID3Frame.Comments::class.java)
            "CTOC" -> context.deserialize(json, ID3Frame.ChapterToc::class.java)
            "GEOB", "GEO" -> context.deserialize(json, ID3Frame.GeneralEncapsulatedObject::class.java)
            "PRIV" -> context.deserialize(json, ID3Frame.Private::class.java)
            else -> {
                // Prefixes are checked before the lookup below, so "TIT2" becomes Text and "WXXX"
                // becomes Url without being looked up.
                if (id.startsWith("T")) {
                    context.deserialize(json, ID3Frame.Text::class.java)
                } else if (id.startsWith("W")) {
                    context.deserialize(json, ID3Frame.Url::class.java)
                } else if (YospaceId3Ids.isYospaceId3Id(id)) {
                    context.deserialize(json, ID3Frame.Yospace::class.java)
                } else {
                    context.deserialize(json, ID3Frame.Unknown::class.java)
                }
            }
        }
    }
}
