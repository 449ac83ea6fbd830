/*
 * Forwards each analytics event to Firebase Analytics under the event's name and bundle, and
 * writes the same name and bundle to the debug log under the ANALYTICS tag.
 */
package info.obvobex.startrackwebservices.app

import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import info.obvobex.lib.analytics.AnalyticsEvent
import info.obvobex.lib.analytics.AnalyticsRepository as BaseAnalyticsRepository

class AnalyticsRepository(private val analytics: FirebaseAnalytics) : BaseAnalyticsRepository {
    override fun logEvent(event: AnalyticsEvent) {
        analytics.logEvent(event.name, event.bundle)
        Log.d("ANALYTICS", "${event.name} -> ${event.bundle}")
    }
}
