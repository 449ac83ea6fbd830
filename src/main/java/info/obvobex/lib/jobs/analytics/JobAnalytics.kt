/*
 * Fixed catalogue of analytics events the jobs library can log, grouped under Event so callers
 * write JobAnalytics.Event.JOB_OPENED. Each event carries its snake_case name and null as its
 * second constructor argument.
 */
package info.obvobex.lib.jobs.analytics

import info.obvobex.lib.analytics.AnalyticsEvent

object JobAnalytics {
    object Event {
        val JOB_OPENED = AnalyticsEvent("job_opened", null)
        val JOB_CREATED = AnalyticsEvent("job_created", null)
        val JOB_EDITED = AnalyticsEvent("job_edited", null)
        val JOB_STATUS_CHANGED = AnalyticsEvent("job_status_changed", null)
        val JOB_STATUS_COMPLETED = AnalyticsEvent("job_status_completed", null)
        val JOB_STATUS_CANCELLED = AnalyticsEvent("job_status_cancelled", null)
        val JOB_GET_DIRECTIONS_PRESSED = AnalyticsEvent("job_get_directions_pressed", null)
        val JOB_CALL_PHONE_PRESSED = AnalyticsEvent("job_call_phone_pressed", null)
        val JOB_FORM_FILLED = AnalyticsEvent("job_form_filled", null)

        /**
         * Events recording that the jobs list for a given period was viewed, kept apart from the
         * single-job events above.
         */
        val JOBS_TODAY_VIEWED = AnalyticsEvent("jobs_today_viewed", null)
        val JOBS_PREVIOUS_VIEWED = AnalyticsEvent("jobs_previous_viewed", null)
        val JOBS_TOMORROW_VIEWED = AnalyticsEvent("jobs_tomorrow_viewed", null)
        val JOBS_NEXT_2_WEEKS_VIEWED = AnalyticsEvent("jobs_next_2_weeks_viewed", null)
        val JOBS_WITHOUT_DATE_VIEWED = AnalyticsEvent("jobs_without_date_viewed", null)
    }
}
