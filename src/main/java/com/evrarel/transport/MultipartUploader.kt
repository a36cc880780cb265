/*
 * Sends one report as a multipart/form-data POST: the "envelope" field (envelope.json,
 * application/json) goes first, then each Part in list order, with the SDK key as a bearer token
 * and the idempotency key as headers; the blocking call runs on the IO dispatcher.
 */
package com.evrarel.transport

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** One multipart POST of a report to ingest: the envelope (JSON) first, then its parts. */
internal class MultipartUploader(private val client: OkHttpClient) {
    class Part(val name: String, val filename: String, val data: ByteArray, val contentType: String)

    class Result(val statusCode: Int, val headers: Map<String, String>, val responseBodyPreview: String?)

    /** Any HTTP answer is returned; I/O errors are thrown. */
    suspend fun upload(
        url: String,
        sdkKey: String,
        idempotencyKey: String,
        envelopeBytes: ByteArray,
        parts: List<Part>,
    ): Result = withContext(Dispatchers.IO) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("envelope", "envelope.json", envelopeBytes.toRequestBody("application/json".toMediaType()))
        /**
         * toMediaType throws IllegalArgumentException when a part's contentType is malformed.
         */
        for (p in parts) body.addFormDataPart(p.name, p.filename, p.data.toRequestBody(p.contentType.toMediaType()))
        val request = Request.Builder().url(url).post(body.build())
            .header("Authorization", "Bearer $sdkKey")
            .header("Idempotency-Key", idempotencyKey)
            .build()
        /**
         * execute blocks and use closes the response; every status comes back as a Result, a
         * repeated header keeps its last value, and the body preview stops at 500 characters.
         */
        client.newCall(request).execute().use { response ->
            Result(response.code, response.headers.toMap(), response.body?.string()?.take(500))
        }
    }
}
