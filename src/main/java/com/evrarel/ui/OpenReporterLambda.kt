/*
 * Opens the reporter on the currently resumed activity, or returns a cancellation when no activity
 * is resumed.
 */
package com.evrarel.ui

import com.evrarel.config.ReportResult

object OpenReporterLambda {

    suspend operator fun invoke(): ReportResult {
        val activity = ActivityTracker.resumedActivity
            ?: return ReportResult.Cancelled("no_active_activity")
        return TXReporterPresenter().openReporter(activity)
    }
}
