/*
 * Logs a guarded failure as a warning under the EvraRel tag, naming the call site, the exception's
 * class and its message.
 */
package com.evrarel.envelope

import android.util.Log

/** Records the failures that the SDK's public calls catch, so that they never reach the host app. */
object InternalLogger {
    fun recordSafeWrapFailure(site: String, t: Throwable) {
        Log.w("EvraRel", "guarded failure in $site: ${t.javaClass.simpleName}: ${t.message}", t)
    }
}
