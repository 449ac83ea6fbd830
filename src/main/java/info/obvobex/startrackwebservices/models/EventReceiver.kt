/*
 * Holds an alert receiver and maps its delivery type to an icon.
 */
package info.obvobex.startrackwebservices.models

import info.obvobex.startrackwebservices.R

/**
 * A person notified of an alert's event, and how: "email", "sms" or "push".
 */
class EventReceiver(
    val name: String? = null,
    val type: String? = null
) {
    companion object {
        /**
         * Matching ignores case, so "SMS" and "sms" give the same icon; null or any other type
         * gets the generic icon.
         */
        @JvmStatic
        fun getImageResource(type: String?): Int = when (type?.lowercase()) {
            "email" -> R.drawable.ic_alerts_receiver_email
            "sms" -> R.drawable.ic_alerts_receiver_sms
            "push" -> R.drawable.ic_alerts_receiver_push
            else -> R.drawable.ic_alerts_receiver_other
        }
    }
}
