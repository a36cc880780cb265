/*
 * Models a date-range cue: timeline times plus a start date, optional end date and durations,
 * SCTE-35 byte payloads and a set of custom attributes. The base content is only an empty
 * JSONObject, so the date-range fields are compared one by one in the isSameCue override. The
 * update overload stores changed dates and durations directly, then hands the times to
 * BaseCue.update, which applies them and fires UPDATE, only when something differed.
 * MapCustomAttributes adapts a plain map to the CustomAttributes interface with typed getters.
 */
package com.valsafen.android.internal.player.track.texttrack.cue

import com.valsafen.android.api.player.track.texttrack.cue.DateRangeCue
import org.json.JSONObject
import java.util.Date

internal open class DateRangeCueImpl(id: String,
                                uid: Long,
                                startTime: Double,
                                endTime: Double,
                                override val attributeClass: String?,
                                override var startDate: Date,
                                override var endDate: Date?,
                                override var duration: Double?,
                                override var plannedDuration: Double?,
                                override val isEndOnNext: Boolean,
                                override val scte35Cmd: ByteArray?,
                                override val scte35Out: ByteArray?,
                                override val scte35In: ByteArray?,
                                override val customAttributes: DateRangeCue.CustomAttributes) :
    BaseCue(
        id = id,
        uid = uid,
        startTime = startTime,
        endTime = endTime,
        // Initially initialize cue content with empty JSONObject.
        content = JSONObject()
    ), DateRangeCue {

    /**
     * A missing key gives null, while a present value that cannot be converted throws
     * ClassCastException instead of returning null.
     */
    class MapCustomAttributes(
        private val data: Map<String, Any>
    ) : DateRangeCue.CustomAttributes {

        override fun getString(key: String): String? = data[key]?.toString()

        /**
         * For example, an Int 5 gives 5.0 and the string "2.5" gives 2.5, while a non-numeric
         * string or a Boolean throws.
         */
        override fun getDouble(key: String): Double? = when (val value = data[key]) {
            null -> null
            is Double -> value
            is Number -> value.toDouble()
            is String -> try { value.toDouble() } catch (e: NumberFormatException) { throw conversionException(key, "double") }
            else -> throw conversionException(key, "double")
        }

        /**
         * The cast to Array<Byte> is unchecked, so an array of another element type fails only
         * when toByteArray reads an element, which is inside the catch. Strings become their UTF-8
         * bytes.
         */
        @Suppress("UNCHECKED_CAST")
        override fun getBytes(key: String): ByteArray? = when(val value = data[key]) {
            null -> null
            is ByteArray -> value
            is Array<*> -> try {
                    (value as Array<Byte>).toByteArray()
                } catch (e: ClassCastException) {
                    throw conversionException(key, "bytes")
                }
            is String -> value.toByteArray(Charsets.UTF_8)
            else -> throw conversionException(key, "bytes")
        }

        /**
         * Returns a new mutable copy, so edits by the caller leave this object's data as it was.
         */
        override fun asMap(): MutableMap<String, Any> = data.toMutableMap()

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other !is MapCustomAttributes) {
                return false
            }
            // Plain map equality compares values with equals, so ByteArray values match only when
            // they are the same array instance.
            return data == other.data
        }

        override fun hashCode(): Int {
            return data.hashCode()
        }

        companion object {
            private fun conversionException(key: String, type: String): ClassCastException {
                return ClassCastException("Failed to get custom attribute for key $key as $type")
            }
        }
    }

    /**
     * Final, so subclasses keep this comparison. The base check covers id and construction times
     * first. Dates and durations are compared at their current values, since update can reassign
     * them. The SCTE-35 arrays use contentEquals, so equal bytes in distinct arrays match and two
     * nulls match.
     */
    final override fun isSameCue(cue: BaseCue): Boolean {
        if (cue !is DateRangeCueImpl)
            return false
        if (!super.isSameCue(cue))
            return false
        if (attributeClass != cue.attributeClass)
            return false
        if (startDate != cue.startDate)
            return false
        if (endDate != cue.endDate)
            return false
        if (duration != cue.duration)
            return false
        if (plannedDuration != cue.plannedDuration)
            return false
        if (isEndOnNext != cue.isEndOnNext)
            return false
        if (!scte35Cmd.contentEquals(cue.scte35Cmd))
            return false
        if (!scte35Out.contentEquals(cue.scte35Out))
            return false
        if (!scte35In.contentEquals(cue.scte35In))
            return false
        if (customAttributes != cue.customAttributes) {
            return false
        }

        return true
    }

    /**
     * Each date or duration argument that differs is stored at once. For example, passing only a
     * new endDate stores it and marks a change, and the base update then sees unchanged times,
     * skips applyTimes and only fires UPDATE. If nothing differs, no event fires at all, unlike a
     * direct call to the base update.
     */
    fun update(startTime: Double = this.startTime,
               endTime: Double = this.endTime,
               startDate: Date = this.startDate,
               endDate: Date? = this.endDate,
               duration: Double? = this.duration,
               plannedDuration: Double? = this.plannedDuration) {

        // Time changes are only detected here; they are applied by the base update below.
        var hasChanged = this.startTime != startTime || this.endTime != endTime
        if (this.startDate != startDate) {
            this.startDate = startDate
            hasChanged = true
        }
        if (this.endDate != endDate) {
            this.endDate = endDate
            hasChanged = true
        }
        if (this.duration != duration) {
            this.duration = duration
            hasChanged = true
        }
        if (this.plannedDuration != plannedDuration) {
            this.plannedDuration = plannedDuration
            hasChanged = true
        }
        if (hasChanged) {
            update(startTime, endTime)
        }
    }
}
