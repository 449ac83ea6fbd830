/*
 * Builds a form response inside one mutable JSONObject through chained add methods that each
 * return the same instance. The secondary constructor seeds id, title, a zero duration and a
 * timestamp. fromStringResponses rebuilds an instance from stored text by copying fields, location
 * and responseStack. addImageProps later rewrites picture and signature answers with content URIs,
 * and toString shows every earlier change.
 */
package info.obvobex.formslib.models

import android.content.Context
import android.location.Location

import androidx.core.content.FileProvider

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

@Deprecated("", ReplaceWith("JSONObject"))
class FormResponseJson(val json: JSONObject) {
  companion object {
    const val CLIENT = "client"
    const val USER = "user"
    const val TIMESTAMP = "timestamp"
    const val WORK_ID = "work_id"
    const val DURATION = "duration"
    const val LATITUDE = "latitude"
    const val LONGITUDE = "longitude"
    const val ACCURACY = "accuracy"
    const val LOCATION = "location"
    const val GPS_EPOCH = "gps_epoch"

    const val SURVEY_ID = "id"
    const val SURVEY_TITLE = "title"
    const val RESPONSE_STACK = "responseStack"

    /**
     * getLong throws JSONException when timestamp or duration is missing; optString never returns
     * null, so missing client, user and work_id are still written as fields.
     */
    fun fromStringResponses(responsesStr: String, surveyId: Long, surveyTitle: String): FormResponseJson {
      val json = JSONObject(responsesStr)
      val client = json.optString(CLIENT)
      val user = json.optString(USER)
      val timestamp = json.getLong(TIMESTAMP)
      val workId = json.optString(WORK_ID)
      val duration = json.getLong(DURATION)

      // The constructor starts duration at 0, so this call just stores the saved value, e.g. 0 +
      // 4500 = 4500.
      val newResponse = FormResponseJson(
              surveyId = surveyId,
              surveyTitle = surveyTitle,
              client = client,
              user = user,
              timestamp = timestamp,
              workId = workId
      ).addDuration(duration)

      // The saved location object is copied as is rather than rebuilt through addGps, so its
      // stored gps_epoch is kept.
      val locationJson = json.optJSONObject(LOCATION)
      if (locationJson != null) {
        newResponse.addGpsJson(locationJson)
      }

      val responseStack = json.optJSONArray(RESPONSE_STACK)
      if (responseStack != null) {
        newResponse.setResponseStack(responseStack)
      }

      return newResponse
    }
  }

  constructor(
          surveyId: Long,
          surveyTitle: String,
          client: String?,
          user: String?,
          workId: String?,
          timestamp: Long = System.currentTimeMillis()
  ) : this(JSONObject()) {
    // Duration is seeded with 0 so later addDuration calls always find a number to add to.
    json.put(SURVEY_ID, surveyId)
            .put(SURVEY_TITLE, surveyTitle)
            .put(DURATION, 0)
            .put(TIMESTAMP, timestamp)
    addClient(client)
    addUser(user)
    addWorkId(workId)
  }

  fun addClient(client: String?): FormResponseJson {
    client?.let {
      json.put(CLIENT, client)
    }
    return this
  }

  fun addUser(user: String?): FormResponseJson {
    user?.let {
      json.put(USER, user)
    }
    return this
  }

  fun addGps(location: Location?): FormResponseJson {
    location?.let {
      // gps_epoch is Location.time in milliseconds, integer-divided by 1000, e.g. 1500999 becomes
      // 1500 seconds.
      val gps = JSONObject()
              .put(LATITUDE, location.latitude)
              .put(LONGITUDE, location.longitude)
              .put(ACCURACY, location.accuracy)
              .put(GPS_EPOCH, location.time / 1000)
      json.put(LOCATION, gps)
    }
    return this
  }

  fun addWorkId(workId: String?): FormResponseJson {
    workId?.let {
      json.put(WORK_ID, workId)
    }
    return this
  }

  private fun addGpsJson(gpsData: JSONObject) {
    json.put(LOCATION, gpsData)
  }

  fun addDuration(duration: Long): FormResponseJson {
    // isNull is true for a missing key or a JSON null, so that case stores duration directly;
    // otherwise calls accumulate, e.g. 30 then 45 gives 75.
    if (!json.isNull(DURATION)) {
      val previous = json.getLong(DURATION)
      json.put(DURATION, previous + duration)
    } else {
      json.put(DURATION, duration)
    }

    return this
  }

  override fun toString(): String {
    return json.toString()
  }

  fun getTimestamp(): Long {
    // When the timestamp is missing, the current time is returned, so repeated calls can differ.
    return json.optLong(TIMESTAMP, System.currentTimeMillis())
  }

  public fun getResponseStack(): JSONArray? {
    return json.optJSONArray("responseStack")
  }

  fun setResponseStack(jsonArray: JSONArray) {
    json.put(RESPONSE_STACK, jsonArray)
  }

  fun addImageProps(context: Context): FormResponseJson {
    // getJSONArray throws if no responseStack was set, so set one first.
    val responseStack = json.getJSONArray(RESPONSE_STACK)

    val count = responseStack.length()
    for (i in 0 until count) {
      val questionResponse = responseStack.getJSONObject(i)
      val type = questionResponse.getString("type")
      if (type == "signature" || type == "takepicture") {
        val displayPath = questionResponse.getString("responseDisplay")
        val responsePath = questionResponse.getString("response")
        // Answers whose response is empty or the text null are left as they are.
        if (responsePath.isEmpty() || responsePath == "null") continue
        // responseDisplay holds comma-separated file paths; each one becomes a single ImageProps
        // entry in a JSON array string built by hand.
        val paths = displayPath.split(",")
        val imageProps = StringBuilder().append("[")
        // getUriForFile uses the packageName + ".fileprovider" authority and throws if a path lies
        // outside that provider's configured paths.
        paths.forEachIndexed { index, path ->
          val uri =
                  FileProvider.getUriForFile(context, context.packageName + ".fileprovider", File(path)).toString()
          val props = ImageProps(uri, path)
          if (index > 0) imageProps.append(",")
          imageProps.append(props.toJson())
        }
        imageProps.append("]")
        // response is written back unchanged, and responseDisplay is replaced by the built array.
        questionResponse.put("response", responsePath)
        questionResponse.put("responseDisplay", imageProps)
        // getJSONObject hands back the stored object, so the edits already apply; the put keeps
        // slot i pointing at it.
        responseStack.put(i, questionResponse)
      }
    }

    return this
  }
}
