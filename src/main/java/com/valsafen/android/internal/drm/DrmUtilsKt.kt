/*
 * Reads key ids from DRM init data and reshapes ClearKey license responses. getKeyIds walks every
 * scheme data entry for the given scheme or the common PSSH scheme, parses its PSSH box and
 * collects key ids. The stall tracker then marks those keys unusable. adjustClearKeyResponseData
 * rewrites a ClearKey JSON response so its key values use base64url, leaving the bytes as they
 * were if the JSON lacks the expected fields.
 */
package com.valsafen.android.internal.drm

import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.DrmInitData
import androidx.media3.extractor.mp4.PsshAtomUtil
import com.valsafen.android.internal.util.Logger2
import com.valsafen.android.internal.util.base64ToBase64Url
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

/**
 * Key ids come out in first-seen order with duplicates dropped; entries with no data or an
 * unparsable PSSH box are skipped.
 */
internal fun DrmInitData.getKeyIds(scheme: UUID): List<KeyId> = buildList<KeyId> {
    for (index in 0 until schemeDataCount) {
        val schemeData = this@getKeyIds.get(index)
        if (!(schemeData.uuid == scheme || schemeData.uuid == C.COMMON_PSSH_UUID)) {
            continue
        }
        val schemeDataData = schemeData.data ?: continue
        val psshAtom = PsshAtomUtil.parsePsshAtom(schemeDataData) ?: continue
        val schemeKeyIds = psshAtom.keyIds?.map {
            KeyId(it)
        } ?: if (psshAtom.uuid == C.WIDEVINE_UUID) {
            WidevinePsshHeader.decodeFromByteArray(psshAtom.schemeData).keyIds.map {
                KeyId(it)
            }
        } else {
            emptyList()
        }
        // The contains check on the list being built keeps each id once across all entries.
        schemeKeyIds.forEach {
            if (!contains(it)) {
                add(it)
            }
        }
    }
}

/**
 * Returns true as soon as one entry matches the Widevine UUID and carries data, and false for init
 * data with no entries.
 */
internal fun DrmInitData.hasNonNullWidevineSchemaData(): Boolean {
    for (index in 0 until schemeDataCount) {
        val schemeData: DrmInitData.SchemeData = get(index)
        if (schemeData.matches(C.WIDEVINE_UUID) && schemeData.hasData()) {
            return true
        }
    }
    return false
}

/**
 * Converts the "k" and "kid" values of a ClearKey response from base64 to base64url.
 * Returns the response unchanged if it cannot be parsed.
 */
internal fun adjustClearKeyResponseData(response: ByteArray): ByteArray {
    return try {
        val jsonObject = JSONObject(response.decodeToString())
        val keysObject = jsonObject.getJSONArray("keys")
        // Every key object must have both k and kid; a missing one throws JSONException and the
        // original response bytes are returned, even if earlier keys were already rewritten in the
        // parsed copy.
        for (index in 0 until keysObject.length()) {
            val keysElement = keysObject.getJSONObject(index)
            val kString = keysElement.getString("k")
            keysElement.put("k", base64ToBase64Url(kString))
            val kidString = keysElement.getString("kid")
            keysElement.put("kid", base64ToBase64Url(kidString))
        }
        jsonObject.toString().encodeToByteArray()
    } catch (exception: JSONException) {
        if (Logger2.isTagEnabled("THEO_Media3")) {
            val message = "Failed to adjust response data: ${String(response)}"
            Log.w("THEO_Media3", message, exception)
            Logger2.dispatchLog(Log.WARN, "THEO_Media3", message)
        }
        response
    }
}
