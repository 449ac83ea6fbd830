/*
 * Turns a JSON array into a list of command history entries and maps each entry's claimed code to
 * a label and a color. getCommandHistory walks the array and passes each object to
 * getCommandHistoryItem. That method reads six single-letter keys and uses 0 or null for any key
 * that is absent, JSON null or unreadable. The SerializedName annotations bind the same short keys
 * for Gson. claimedMeaning and claimedColor handle the same four codes, so they match only when
 * edited together.
 */
package info.obvobex.startrackwebservices.models

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import com.google.gson.annotations.SerializedName
import info.obvobex.startrackwebservices.R
import java.util.LinkedList
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class CommandHistoryItem(
    @SerializedName("i") val id: Long,
    @SerializedName("d") val description: String?,
    @SerializedName("c") val claimed: Int = 0,
    @SerializedName("u") val user: String? = null,
    @SerializedName("q") val queuedTimeSeconds: Long = 0,
    @SerializedName("s") val sentTimeSeconds: Long = 0
) {
    companion object {
        /**
         * Maps a claimed code to a label: -600 and -11 come from string resources, -300 and -200
         * are fixed text, and any other value, including the default 0, gives "n/a".
         */
        fun claimedMeaning(context: Context, claimed: Int): String {
            return when {
                claimed == -600 -> context.getString(R.string.expired)
                claimed == -300 -> "OK"
                claimed == -200 -> "Error"
                claimed == -11 -> context.getString(R.string.waiting)
                else -> "n/a"
            }
        }

        /**
         * Uses the same four codes as claimedMeaning; for example, -300 gives the fab_green
         * resource color and an unknown code gives black.
         */
        fun claimedColor(context: Context, claimed: Int): Int {
            return when {
                claimed == -600 -> ContextCompat.getColor(context, R.color.fab_gray_opaque)
                claimed == -300 -> ContextCompat.getColor(context, R.color.fab_green)
                claimed == -200 -> ContextCompat.getColor(context, R.color.stsa_red)
                claimed == -11 -> ContextCompat.getColor(context, R.color.theme_blue)
                else -> Color.BLACK
            }
        }


        /**
         * Each key is read on its own, so one bad value only zeroes or nulls that field and does
         * not drop the item; an entry with no "i" gets id 0.
         */
        private fun getCommandHistoryItem(json: JSONObject): CommandHistoryItem {
            // isNull is true both for a missing key and for an explicit JSON null, so neither case
            // reaches getLong.
            val i: Long = if (!json.isNull("i")) {
                try {
                    json.getLong("i")
                } catch (e: JSONException) {
                    e.printStackTrace()
                    0
                }
            } else {
                0
            }

            // getString coerces non-string values, so a numeric "d" becomes its text form instead
            // of null.
            val d: String? = if (!json.isNull("d")) {
                try {
                    json.getString("d")
                } catch (e: JSONException) {
                    e.printStackTrace()
                    null
                }
            } else {
                null
            }
            val c: Int = if (!json.isNull("c")) {
                try {
                    json.getInt("c")
                } catch (e: JSONException) {
                    e.printStackTrace()
                    0
                }
            } else {
                0
            }

            val u: String? = if (!json.isNull("u")) {
                try {
                    json.getString("u")
                } catch (e: JSONException) {
                    e.printStackTrace()
                    null
                }
            } else {
                null
            }

            val q: Long = if (!json.isNull("q")) {
                try {
                    json.getLong("q")
                } catch (e: JSONException) {
                    e.printStackTrace()
                    0
                }
            } else {
                0
            }

            val s: Long = if (!json.isNull("s")) {
                try {
                    json.getLong("s")
                } catch (e: JSONException) {
                    e.printStackTrace()
                    0
                }
            } else {
                0
            }

            return CommandHistoryItem(i, d, c, u, q, s)
        }

        /**
         * Elements that are not JSON objects are logged and skipped, so the result can be shorter
         * than the array; an empty array gives an empty list.
         */
        fun getCommandHistory(jsonArray: JSONArray): ArrayList<CommandHistoryItem> {
            val result: MutableList<CommandHistoryItem> = LinkedList<CommandHistoryItem>()
            val len: Int = jsonArray.length()
            for (i in 0 until len) {
                try {
                    val json = jsonArray.getJSONObject(i)
                    result.add(getCommandHistoryItem(json))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            // Copies the linked list into an ArrayList to match the declared return type.
            return ArrayList(result)
        }
    }
}
