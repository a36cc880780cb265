/*
 * Adds CMCD headers to outgoing HTTP requests using the CmcdProvider's readings, and the provider
 * adds and removes it. URLs the provider classifies as OTHER pass unchanged. Other requests get
 * request, object, session and status headers, and some video-only requests also carry the
 * provider's pending states.
 */
package com.valsafen.android.internal.cmcd

import com.valsafen.android.api.network.http.HTTPInterceptor
import com.valsafen.android.api.network.http.InterceptableHTTPRequest
import com.valsafen.android.api.network.http.InterceptableHTTPResponse
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

internal class CmcdInterceptor(private val mainDispatcher: CoroutineDispatcher, private val provider: CmcdProvider) :
    HTTPInterceptor {

    override suspend fun onRequest(request: InterceptableHTTPRequest) {
        withContext(mainDispatcher) {
            val objectType = provider.getObjectType(request.url)
            if (objectType == CmcdObjectType.OTHER) {
                return@withContext
            }

            // Incremented before the request header is built, so the first tagged request reports
            // 1.
            provider.requestSequenceNumber += 1
            val headers = request.headers.toMutableMap()

            headers[CmcdHeader.REQUEST.key] = provider.createRequestHeader();
            headers[CmcdHeader.OBJECT.key] = provider.createObjectHeader(objectType);
            headers[CmcdHeader.SESSION.key] = provider.createSessionHeader();

            val existingStatusValue = headers[CmcdHeader.STATUS.key];

            // A status value already on the request is kept after the provider's, joined by a
            // comma.
            headers[CmcdHeader.STATUS.key] = if (existingStatusValue == null)
                provider.createStatusHeader()
            else
                provider.createStatusHeader() + "," + existingStatusValue;

            if (objectType.value == CmcdObjectType.VIDEO_ONLY.value) {
                val url = request.url
                if (!url.path.endsWith(".hspi", ignoreCase = true)) {
                    // Draining the provider's states here sends each recorded state on one request
                    // only; .hspi paths never carry them.
                    headers.putAll(provider.encodeAndClearStates());
                }
            }
            request.headers = headers
        }
    }

    override suspend fun onResponse(response: InterceptableHTTPResponse) {
        super.onResponse(response)
    }
}
