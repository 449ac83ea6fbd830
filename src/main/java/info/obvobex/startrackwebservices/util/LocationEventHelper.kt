/*
 * Splits an event's reason id into its flag bits and the bare reason, so callers can test for a
 * custom event and then compare the reason without the flags.
 */
package info.obvobex.startrackwebservices.util

import info.obvobex.startrackwebservices.models.TripPoint

/**
 * Reads the flag bits an event's reason id carries on top of the reason: a photo was taken
 * ([TripPoint.RSN_PHOTO], 512) or the reason is one of the client's custom events (1024, the reason
 * then being the custom event's id).
 */
object LocationEventHelper {
    const val PHOTO_FLAG = TripPoint.RSN_PHOTO
    const val CUSTOM_EVENT_FLAG = 1024

    /**
     * Infix and binds tighter than !=, so this tests (reasonId and 1024) != 0.
     */
    fun isCustomEvent(reasonId: Int): Boolean = reasonId and CUSTOM_EVENT_FLAG != 0

    /**
     * Clears both flag bits and keeps the rest: with the photo flag at 512, 1024 + 512 + 7 = 1543
     * gives 7.
     */
    fun removeFlags(reasonId: Int): Int = reasonId and (PHOTO_FLAG or CUSTOM_EVENT_FLAG).inv()
}
