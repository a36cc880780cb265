package com.evrarel.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import com.evrarel.EvraRel

/**
 * Startup initializer that registers the activity tracker on the host
 * application and installs the report resolver.
 */
internal class ReporterResolverInstaller : androidx.startup.Initializer<Unit> {

    override fun create(context: Context) {
        // A context whose application is not an Application cannot register lifecycle callbacks,
        // so installation is silently skipped.
        val app = context.applicationContext as? Application ?: return
        app.registerActivityLifecycleCallbacks(ActivityTracker)
        // Registered after that activity resumed, the tracker would not see it until its next resume.
        if (context is Activity) ActivityTracker.onActivityResumed(context)
        // Replaces any existing resolver on every run, so it holds the last value set.
        EvraRel.report.__resolver = { OpenReporterLambda() }
    }

    /**
     * No dependencies, so the startup library may run this initializer in any order relative to
     * others.
     */
    override fun dependencies(): List<Class<out androidx.startup.Initializer<*>>> = emptyList()
}
