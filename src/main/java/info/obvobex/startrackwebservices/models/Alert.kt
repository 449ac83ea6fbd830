/*
 * Models an alert record that Gson builds from JSON with short keys, and that Android can pass
 * between components as a Parcelable. JSON comes in through getAlert for a single object or
 * getAlertList for a success-wrapped array. Both share one lazily created Gson instance.
 * writeToParcel and CREATOR.createFromParcel must keep the same field order, including the
 * presence flags for the nullable ids.
 */
package info.obvobex.startrackwebservices.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import org.json.JSONException
import org.json.JSONObject

class Alert(
        @SerializedName("id")
        val id: Long,
        @SerializedName("tid")
        val tripId: Long?,
        @SerializedName("pid")
        val pointId: Long?,
        @SerializedName("cd")
        private val epoch: Long,
        @SerializedName("m") val message: String? = null,
        @SerializedName("eid")
        val eventId: Long?,
        @SerializedName("vid")
        private val vehicleId: Long?,
        @SerializedName("rid")
        val ruleId: Int = 0
) : Parcelable {

    /**
     * epoch holds seconds, so an epoch of 1700 becomes 1700000 milliseconds.
     */
    fun timestampInMillis(): Long = epoch * 1000

    fun getEpoch(): Long = epoch

    /**
     * A missing vehicle id reads as 0, so callers cannot tell null from a real 0.
     */
    fun vehicleId(): Long = vehicleId ?: 0

    override fun describeContents(): Int = 0

    // Each nullable Long is preceded by a presence flag (0 = null, 1 = value follows)
    override fun writeToParcel(out: Parcel, flags: Int) {
        // Write order must match the argument order read in createFromParcel; swapping any two
        // writes makes every later field read the wrong bytes.
        out.writeLong(id)
        if (tripId == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(tripId)
        }
        if (pointId == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(pointId)
        }
        out.writeLong(epoch)
        out.writeString(message)
        if (eventId == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(eventId)
        }
        if (vehicleId == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(vehicleId)
        }
        out.writeInt(ruleId)
    }

    override fun toString(): String {
        return "Alert[id: $id, message: $message]"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Alert> = object : Parcelable.Creator<Alert> {

            override fun createFromParcel(parcel: Parcel): Alert {
                // Reads fields in writeToParcel's order; each readInt consumes a presence flag,
                // and the long after it is read only when the flag is nonzero.
                return Alert(
                        parcel.readLong(),
                        if (parcel.readInt() == 0) null else parcel.readLong(),
                        if (parcel.readInt() == 0) null else parcel.readLong(),
                        parcel.readLong(),
                        parcel.readString(),
                        if (parcel.readInt() == 0) null else parcel.readLong(),
                        if (parcel.readInt() == 0) null else parcel.readLong(),
                        parcel.readInt()
                )
            }

            override fun newArray(size: Int): Array<Alert?> = arrayOfNulls(size)
        }

        private val gson: Gson by lazy {
            Gson()
        }

        /**
         * Null input yields null; otherwise the object is turned back into text and mapped onto
         * the fields through their SerializedName keys.
         */
        fun getAlert(jsonObject: JSONObject?): Alert? {
            return if (jsonObject != null) {
                gson.fromJson(jsonObject.toString(), Alert::class.java)
            } else {
                null
            }
        }

        fun getAlertList(jsonObject: JSONObject?): List<Alert>? {
            try {
                if (jsonObject != null) {
                    // optBoolean gives false for a missing flag, and optJSONArray gives null when
                    // data is absent or not an array, so either case ends at the final null rather
                    // than an empty list.
                    if (jsonObject.optBoolean("success")) {
                        val jsonArray = jsonObject.optJSONArray("data")
                        if (jsonArray != null) {
                            // The TypeToken subclass keeps the List<Alert> element type that would
                            // otherwise be erased at runtime.
                            return gson.fromJson(
                                    jsonArray.toString(), object : TypeToken<List<Alert>>() {}.type)
                        }
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return null
        }
    }
}
