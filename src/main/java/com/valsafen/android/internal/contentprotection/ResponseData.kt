package com.valsafen.android.internal.contentprotection

import com.valsafen.android.api.contentprotection.Request
import com.valsafen.android.api.contentprotection.Response

/**
 * A received DRM server response.
 */
class ResponseData(
    override val request: Request,
    override val url: String,
    override val status: Int,
    override val statusText: String,
    override val headers: Map<String, String>,
    override val body: ByteArray,
) : Response
