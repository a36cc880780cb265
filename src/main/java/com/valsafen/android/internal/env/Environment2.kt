/*
 * Keeps one process-wide instance wrapping the Application, which creates a session storage and a
 * persistent storage once and exposes the application context. createInstance must run before
 * singleTon is read, because singleTon throws IllegalStateException until an instance exists.
 */
package com.valsafen.android.internal.env

import android.app.Application
import android.content.Context
import com.valsafen.android.internal.cache.PersistentStorage

/**
 * Singleton holding the application context and its storages.
 */
internal class Environment2 private constructor(private val application: Application) {

    val sessionStorage = SessionStorage(application)
    val persistentStorage = PersistentStorage(application)
    val context: Context
        get() = application.applicationContext

    companion object {

        private var instance: Environment2? = null

        @JvmStatic
        val singleTon: Environment2
            get() = checkNotNull(instance)

        @JvmStatic
        fun createInstance(application: Application) {
            // Later calls, even with a different Application, keep the first instance and its
            // storages.
            if (instance == null) {
                instance = Environment2(application)
            }
        }
    }
}
