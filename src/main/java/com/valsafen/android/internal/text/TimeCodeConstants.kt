/*
 * Sample MIME type string for time code data.
 */
package com.valsafen.android.internal.text

const val TIME_CODE_MIME_TYPE = "application/timecode"
