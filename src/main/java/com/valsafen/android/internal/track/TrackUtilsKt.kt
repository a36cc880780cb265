package com.valsafen.android.internal.track

import androidx.media3.common.Format
import androidx.media3.common.text.Cue

/**
 * The sample MIME type comes first, followed by each comma-separated entry of codecs.
 */
internal fun Format.getCombinedCodecs(): List<String> {
	val list = mutableListOf<String>()
	this.sampleMimeType?.let { list.add(it) }
	this.codecs?.let { list.addAll(it.split(CODECS_DELIMITER)) }
	return list
}

internal fun toTheo(cue: Cue): Cue {
	return if (cue.bitmap != null) {
		val theoCue = cue.buildUpon()
		// The bitmap height is cleared so the renderer derives it from the width and the bitmap's
		// aspect ratio.
		theoCue.setBitmapHeight(Cue.DIMEN_UNSET)
		theoCue.build()
	} else {
		cue
	}
}

private const val CODECS_DELIMITER = ','
