/*
 * Accepts AnalyticsEvent objects; each implementation decides how logEvent records them.
 */
package info.obvobex.lib.analytics

interface AnalyticsRepository {

    fun logEvent(event: AnalyticsEvent)

}
