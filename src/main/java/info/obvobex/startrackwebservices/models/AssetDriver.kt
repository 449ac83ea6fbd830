/*
 * Models a driver assigned to an asset, built either by Gson from short JSON keys or by getDriver
 * reading a JSONObject by hand, and passed between Android components as a Parcelable. The two
 * JSON paths differ: getDriver splits a single name field into first and last names, turns missing
 * text into empty strings, and turns a missing vehicle id into 0. writeToParcel and
 * CREATOR.createFromParcel must keep the same field order, with presence flags before the two
 * nullable longs.
 */
package info.obvobex.startrackwebservices.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import info.obvobex.startrackwebservices.http.converters.FalseToNullAdapter
import org.json.JSONObject

/**
 * deactivated has no SerializedName, so Gson matches it by its own field name.
 */
data class AssetDriver(
        @SerializedName("i")
        val id: Long,
        @SerializedName("fn")
        var firstName: String,
        @SerializedName("ln")
        var lastName: String,
        @SerializedName("l")
        var license: String?,
        @JsonAdapter(FalseToNullAdapter::class)
        @SerializedName("le")
        var licenseExpirationEpoch: Long?,
        @SerializedName("m")
        var mobileNumber: String?,
        @SerializedName("p")
        var pictureId: String?,
        @SerializedName("vi")
        var vehicleId: Long?,
        @SerializedName("vd")
        var vehicleDescription: String?,
        @SerializedName("e")
        val email: String?,
        @SerializedName("ib")
        val iButton: String?,
        val deactivated: Int
) : Parcelable {

    /**
     * Joins first and last name with one space: "Ann" and "Lee" give "Ann Lee".
     */
    val name: String
        get() = "$firstName $lastName"

    override fun describeContents(): Int = 0

    // Each nullable Long is preceded by a presence flag (0 = null, 1 = value follows)
    override fun writeToParcel(out: Parcel, flags: Int) {
        // Write order must mirror the read order in createFromParcel exactly.
        out.apply {
            writeLong(id)
            writeString(firstName)
            writeString(lastName)
            writeString(license)
            // Copying the var property into a local lets Kotlin smart-cast it to Long; a mutable
            // property cannot be smart-cast directly.
            val expiration = licenseExpirationEpoch
            if (expiration == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeLong(expiration)
            }
            writeString(mobileNumber)
            writeString(pictureId)
            val vehicle = vehicleId
            if (vehicle == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeLong(vehicle)
            }
            writeString(vehicleDescription)
            writeString(email)
            writeString(iButton)
            writeInt(deactivated)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AssetDriver> = object : Parcelable.Creator<AssetDriver> {
            override fun createFromParcel(parcel: Parcel): AssetDriver {
                // firstName and lastName are non-null, so the strings written for them are never
                // null and the !! holds for parcels made by writeToParcel.
                return AssetDriver(
                        parcel.readLong(),
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString(),
                        if (parcel.readInt() == 0) null else parcel.readLong(),
                        parcel.readString(),
                        parcel.readString(),
                        if (parcel.readInt() == 0) null else parcel.readLong(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readInt()
                )
            }

            override fun newArray(size: Int): Array<AssetDriver?> = arrayOfNulls(size)
        }

        @JvmStatic
        fun getDriver(json: JSONObject): AssetDriver? {
            // getLong throws when "i" is absent or cannot be read as a number, and the whole
            // driver is then dropped as null.
            val id = try {
                json.getLong("i")
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
            // Full name arrives as "Last, First"
            val fullName = json.optString("n")

            // Splits at the first comma and takes the part after it as the first name: "Lee, Ann"
            // has the comma at 3, giving first "Ann" and last "Lee". With no comma the whole
            // string becomes the first name and the last name is empty.
            val names: Pair<String, String> = fullName.indexOf(',').let { pos: Int ->
                when {
                    pos >= 0 -> {
                        fullName.substring(pos + 1).trim() to
                                fullName.substring(0, pos).trim()
                    }
                    else -> fullName to ""
                }
            }

            val lastName: String = names.second
            val firstName: String = names.first

            // optString returns an empty string for missing keys, so these fields are "" here
            // rather than null.
            val mobileNumber = json.optString("m")
            val pictureId = json.optString("p")
            val license = json.optString("l")
            // A missing or unreadable "le" leaves the expiration null instead of failing the
            // parse.
            val licenseExpirationEpoch: Long? = try {
                json.getLong("le")
            } catch (e: Exception) {
                null
            }
            // optLong yields 0 when "vi" is absent, so this path never produces a null vehicle id.
            val vehicleId = json.optLong("vi")
            val vehicleDescription = json.optString("vd")
            val email = json.optString("e")
            val iButton = json.optString("ib")
            val deactivated = json.optInt("deactivated")

            return AssetDriver(
                    id,
                    firstName,
                    lastName,
                    license,
                    licenseExpirationEpoch,
                    mobileNumber,
                    pictureId,
                    vehicleId,
                    vehicleDescription,
                    email,
                    iButton,
                    deactivated)
        }
    }
}
