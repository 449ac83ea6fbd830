package info.obvobex.startrackwebservices.http.models

import com.google.gson.annotations.SerializedName

/**
 * Holds the tutorial URL read from the JSON key supervisor, which may be null.
 */
data class TutorialsUrls(@SerializedName("supervisor") val url: String?)
