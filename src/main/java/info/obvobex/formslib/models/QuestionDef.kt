/*
 * Describes one form question: its type code (one of the companion constants), options, loop, grid
 * rows and columns, validation and skip logic. Gson reads it from JSON, and it is passed between
 * Android components as a Parcel. writeToParcel streams the fields in a fixed order, and
 * createFromParcel reads them back in that same order. Each nullable object or list is preceded by
 * a 0/1 flag, and each list also by its size. Nested models write themselves inline, and a
 * QuestionLoop holds further QuestionDef instances, so a question tree is written depth first in
 * one pass.
 */
package info.obvobex.formslib.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class QuestionDef(
    var id: Int = 0,
    var text: String? = null,
    var type: String = QUESTION_TYPE_TEXTBOX,
    var required: Boolean = false,
    var index: Int = 0,
    val photo: Photo? = null,
    val config: QuestionConfig? = null,

    var subtype: String? = "",
    var descriptionTitle: String? = "",
    var descriptionBody: String? = "",
    var visibilityCondition: VisibilityCondition? = null,
    @SerializedName("options")
    var questionOptions: ArrayList<QuestionOption>? = null,
    var questionLoop: QuestionLoop? = null,
    var validation: GPSValidation? = null,

    @SerializedName("rows")
    var rows: ArrayList<QuestionRow>? = null,
    @SerializedName("columns")
    var columns: ArrayList<QuestionColumn>? = null,

    @SerializedName("skip_logic") val skipLogic: List<SkipLogicItem>? = null

) : Parcelable {
    /**
     * Returns null when there are no options and an empty list when the option list is empty; the
     * order follows the options.
     */
    fun getOptionsStrings(): List<String>? = questionOptions?.map { it.display }

    /**
     * Adds up subQuestionCount across the options and gives 0 when questionOptions is null;
     * options reporting 2 and 3 yield 5.
     */
    fun getSubQuestionCount(): Int {
        var _subQuestionCount = 0
        questionOptions?.forEach { option ->
            _subQuestionCount += option.subQuestionCount
        }
        return _subQuestionCount
    }

    override fun toString(): String {
        // Shows only id, text and type, e.g. "[3,Name,textbox]"; a null text prints as null.
        return "[$id,$text,$type]"
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        // The Parcel must not be null; the !! here makes a null one throw at once.
        dest!!.writeInt(id)
        dest.writeString(text)
        // type is non-null, so a string is always written here and createFromParcel can unwrap it
        // with !!.
        dest.writeString(type)
        // A Boolean goes as one int, 1 or 0, and is read back as non-zero.
        dest.writeInt(if(required) 1 else 0)
        dest.writeInt(index)

        // Presence flag: 0 means null and nothing follows; 1 means the object's own fields follow
        // directly.
        when(photo) {
            null -> dest.writeInt(0)
            else -> {
                dest.writeInt(1)
                photo.writeToParcel(dest, flags)
            }
        }

        when(config) {
            null -> dest.writeInt(0)
            else -> {
                dest.writeInt(1)
                config.writeToParcel(dest, flags)
            }
        }

        dest.writeString(subtype)
        dest.writeString(descriptionTitle)
        dest.writeString(descriptionBody)

        when(visibilityCondition) {
            null -> dest.writeInt(0)
            else -> {
                dest.writeInt(1)
                // Properties declared var could change between the null check and the call, so
                // Kotlin gives no smart cast and !! is needed; the val fields above need none.
                visibilityCondition!!.writeToParcel(dest, flags)
            }
        }

        when(questionOptions) {
            null -> dest.writeInt(0)
            else -> {
                dest.writeInt(1)
                val qolen = questionOptions!!.size
                // The count goes before the items so the reader knows how many QuestionOption
                // records to pull; an empty list writes 1 then 0 and comes back empty, not null.
                dest.writeInt(qolen)
                questionOptions!!.forEach { it.writeToParcel(dest, flags) }
            }
        }

        when(questionLoop) {
            null -> dest.writeInt(0)
            else -> {
                dest.writeInt(1)
                questionLoop!!.writeToParcel(dest, flags)
            }
        }

        when(validation) {
            null -> dest.writeInt(0)
            else -> {
                dest.writeInt(1)
                validation!!.writeToParcel(dest, flags)
            }
        }

        when(rows) {
            null -> dest.writeInt(0)
            else -> {
                dest.writeInt(1)
                val rowslen = rows!!.size
                dest.writeInt(rowslen)
                rows!!.forEach { it.writeToParcel(dest, flags) }
            }
        }

        when(columns) {
            null -> dest.writeInt(0)
            else -> {
                dest.writeInt(1)
                val collen = columns!!.size
                dest.writeInt(collen)
                columns!!.forEach { it.writeToParcel(dest, flags) }
            }
        }

        // skipLogic is a val, so it is smart cast inside else without !!.
        when (skipLogic) {
            null -> dest.writeInt(0)
            else -> {
                dest.writeInt(1)
                dest.writeInt(skipLogic.size)
                skipLogic.forEach { it.writeToParcel(dest, flags) }
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<QuestionDef> {
        /**
         * These are the values the type field can take; the constructor default is
         * QUESTION_TYPE_TEXTBOX.
         */
        const val QUESTION_TYPE_TEXTBOX = "textbox"
        const val QUESTION_TYPE_PICKER = "picker"
        const val QUESTION_TYPE_NUMBER = "number-2"
        const val QUESTION_TYPE_CHECKBOX = "checkbox"
        const val QUESTION_TYPE_RATING = "rating"
        const val QUESTION_TYPE_DESCRIPTION = "description"
        const val QUESTION_TYPE_SIGNATURE = "signature"
        const val QUESTION_TYPE_PICTURE = "takepicture"
        const val QUESTION_TYPE_MONEY = "money"
        const val QUESTION_TYPE_SCAN_DOCUMENT = "scan_doc"
        const val QUESTION_TYPE_GPS = "gps"
        const val QUESTION_TYPE_VEHICLE_DAMAGE = "vehicle_damage"
        const val QUESTION_TYPE_SEND_TO_CONTACT = "send_to_contact"
        const val QUESTION_TYPE_GRID = "grid"
        const val QUESTION_TYPE_QR = "qr"
        const val QUESTION_TYPE_SCALE = "scale"
        const val QUESTION_TYPE_REVIEW = "review"
        /**
         * These two differ only in letter case; == on strings is case-sensitive, so each spelling
         * is a separate value.
         */
        const val QUESTION_TYPE_DATETIME = "datetime"
        const val QUESTION_TYPE_DATETIME2 = "dateTime"
        const val QUESTION_TYPE_TIME = "time"
        const val QUESTION_TYPE_TIME_OF_DAY = "timeOfDay"
        const val QUESTION_TYPE_DATE = "date"
        const val QUESTION_TYPE_ID_SCAN = "id_scan"

        /**
         * These are values for the subtype field, which defaults to an empty string, not null.
         */
        const val ID_SCAN_SUBTYPE_GT_ID = "gt_id"
        const val ID_SCAN_SUBTYPE_CR_ID = "cr_id"
        const val ID_SCAN_SUBTYPE_SV_ID = "sv_id"
        const val ID_SCAN_SUBTYPE_GT_LICENSE = "gt_license"

        /**
         * Builds a required question of type QUESTION_TYPE_REVIEW with id and index set to
         * Int.MAX_VALUE, so no other question's index can be larger; every other field keeps its
         * default.
         */
        fun reviewQuestion() : QuestionDef {
            return QuestionDef(
                id = Int.MAX_VALUE,
                type = QUESTION_TYPE_REVIEW,
                required = true,
                index = Int.MAX_VALUE
            )
        }

        /**
         * Kotlin evaluates named arguments in the order written, so the reads below run top to
         * bottom. They must mirror writeToParcel exactly, since a missing or swapped read shifts
         * every later value.
         */
        override fun createFromParcel(parcel: Parcel): QuestionDef {
            return QuestionDef(
                id = parcel.readInt(),
                text = parcel.readString(),
                type = parcel.readString()!!,
                required = parcel.readInt() != 0,
                index = parcel.readInt(),
                photo = when(parcel.readInt()) {
                    0 -> null
                    else -> Photo.CREATOR.createFromParcel(parcel)
                },
                config = when(parcel.readInt()) {
                    0 -> null
                    else -> QuestionConfig.CREATOR.createFromParcel(parcel)
                },

                subtype = parcel.readString(),
                descriptionTitle = parcel.readString(),
                descriptionBody = parcel.readString(),
                visibilityCondition = when(parcel.readInt()) {
                    0 -> null
                    else -> VisibilityCondition.CREATOR.createFromParcel(parcel)
                },
                questionOptions = when(parcel.readInt()) {
                    0 -> null
                    else -> ArrayList<QuestionOption>().apply {
                        // The size comes right after the flag; repeat with 0 leaves the list
                        // empty.
                        val qolen = parcel.readInt()
                        repeat(qolen) {
                            add(QuestionOption.CREATOR.createFromParcel(parcel))
                        }
                    }
                },
                questionLoop = when(parcel.readInt()) {
                    0 -> null
                    else -> QuestionLoop.CREATOR.createFromParcel(parcel)
                },
                validation = when(parcel.readInt()) {
                    0 -> null
                    else -> GPSValidation.CREATOR.createFromParcel(parcel)
                },
                rows = when(parcel.readInt()) {
                    0 -> null
                    else -> ArrayList<QuestionRow>().apply {
                        val rowslen = parcel.readInt()
                        repeat(rowslen) {
                            add(QuestionRow.CREATOR.createFromParcel(parcel))
                        }
                    }
                },
                columns = when(parcel.readInt()) {
                    0 -> null
                    else -> ArrayList<QuestionColumn>().apply {
                        val collen = parcel.readInt()
                        repeat(collen) {
                            add(QuestionColumn.CREATOR.createFromParcel(parcel))
                        }
                    }
                },
                skipLogic = when(parcel.readInt()) {
                    0 -> null
                    else -> {
                        val size = parcel.readInt()
                        ArrayList<SkipLogicItem>().apply {
                            repeat(size) { add(SkipLogicItem.CREATOR.createFromParcel(parcel)) }
                        }
                    }
                }
            )
        }

        /**
         * This is the standard Parcelable.Creator factory for typed arrays; its slots start as
         * null.
         */
        override fun newArray(size: Int): Array<QuestionDef?> {
            return arrayOfNulls(size)
        }
    }

}
