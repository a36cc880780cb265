/*
 * Holds the data for one media file: the URI and type are fixed, while delivery, width and height
 * can be reassigned.
 */
package com.valsafen.android.internal.ads.custom

import com.valsafen.android.api.ads.MediaFile

internal class CustomMediaFile(override val resourceURI: String,
                      override val type: String,
                      override var delivery: String,
                      override var width: Int,
                      override var height: Int
) : MediaFile
