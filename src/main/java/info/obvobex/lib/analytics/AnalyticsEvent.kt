/*
 * Holds an event name and an optional Bundle of parameters, both fixed at construction.
 */
package info.obvobex.lib.analytics

import android.os.Bundle

class AnalyticsEvent constructor(name: String, bundle: Bundle?) {

    val name: String

    val bundle: Bundle?

    init {
        this.name = name
        this.bundle = bundle
    }

}
