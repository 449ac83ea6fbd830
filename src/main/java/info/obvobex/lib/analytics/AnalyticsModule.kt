/*
 * Exposes the AnalyticsRepository that callers use to log analytics events.
 */
package info.obvobex.lib.analytics

interface AnalyticsModule {

    val analyticsRepository: AnalyticsRepository

}
