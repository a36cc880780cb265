package com.valsafen.android.internal.view

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView

import com.valsafen.android.api.network.http.RequestMediaType
import com.valsafen.android.internal.network.NetworkManager

import java.io.ByteArrayInputStream
import java.net.URL

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Image downloader component for the poster.
 * It is possible to load the image but also cancel the load if needed via the cancel function.
 */
internal class PosterLoader(private val network: NetworkManager) {

    private var activeJob: Job? = null

    private fun onFinished(job: Job, throwable: Throwable?) {
        // An older job that finishes after a newer load started must not clear the newer job's
        // reference.
        if (activeJob === job) {
            activeJob = null
        }
    }

    private val exceptionHandler = PosterExceptionHandler(CoroutineExceptionHandler.Key)

    private val superVisorJob = SupervisorJob()

    /**
     * With the SupervisorJob, one failed load does not cancel the scope; failures go to the
     * exception handler and later loads still run.
     */
    private val scope = CoroutineScope(Dispatchers.Main + superVisorJob + exceptionHandler)

    /**
     * Cancels the loading job if there is one.
     */
    fun cancel() {
        activeJob?.cancel()
    }

    /**
     * Cancels the loading job if there is one, and also cancels all of the active jobs.
     */
    fun destroy() {
        cancel()
        // After the scope is cancelled, any later loadIntoImageView launches a job that is already
        // cancelled and never runs.
        scope.cancel()
    }

    /**
     * Loads the poster image from the given [url].
     */
    internal suspend fun load(url: String): Drawable? {
        // The network request and bitmap decoding run on the IO dispatcher, off the main thread.
        return withContext(Dispatchers.IO) {
            val request = network.createInterceptableRequest(
                "GET",
                URL(url),
                mutableMapOf<String, String>(),
                mediaType = RequestMediaType.IMAGE
            )
            val response = request.open()
            val body = response.getBody()
            val stream = ByteArrayInputStream(body)
            // A null Resources argument means the bitmap is not scaled for the screen density.
            BitmapDrawable(null, stream)
        }
    }

    /**
     * Loads the poster image from the given [url] and sets this image to the provided [view]
     * image view.
     *
     * A load that is still active is cancelled first; cancelling the load is done by the [cancel] function.
     * All of the active jobs are cancelled if the [destroy] function is invoked.
     */
    fun loadIntoImageView(url: String, view: ImageView) {
        // Only the latest load may set the image; an earlier one still running is cancelled.
        activeJob?.cancel()

        val current = scope.launch {
            val drawable = load(url)
            // Stops a load that was cancelled while the download was in flight from overwriting
            // the view.
            ensureActive()
            view.setImageDrawable(drawable)
        }
        activeJob = current
        // The handler is registered after activeJob is set, so a quick completion still clears the
        // right reference.
        current.invokeOnCompletion { onFinished(current, it) }
    }
}
