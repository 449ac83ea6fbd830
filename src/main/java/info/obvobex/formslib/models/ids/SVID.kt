/*
 * Builds an SVID from OCR text by running one multi-line regex over it. The first matched line
 * gives the document number, the second gives birth date, gender and expiry, and the third gives
 * up to four name parts. parse returns null for null text or when nothing matches. The class uses
 * its id as display text and its Gson JSON as response value; the parsed fields stay null until
 * parse sets them.
 */
package info.obvobex.formslib.models.ids

import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

class SVID(id: String) : OcrID(id) {

    companion object {
        /**
         * find scans anywhere in the text, but the three parts must be separated by newlines.
         * After IDSLV, one optional O, 0 or | is skipped before the digits.
         */
        val matcherPattern: Pattern = Pattern.compile(
            "IDSLV[O|0]?(\\d+)<<?(\\d+).*\n(\\d{6}).([MF])(\\d{6}).*\n([a-zA-Z]+)<?([a-zA-Z]+)<?<?([a-zA-Z]+)<?([a-zA-Z]*)"
        )
        private val dateFormat = SimpleDateFormat("yyMMdd", Locale.US)

        /**
         * @param text the optical recognition result from a valid El Salvador ID card
         * @return the SVID, or null if the id could not be parsed
         */
        fun parse(text: String?): SVID? {
            if (text != null) {
                val matcher = matcherPattern.matcher(text)
                if (matcher.find()) {
                    // if we find a pattern, then we know the strings that we extracted out are valid

                    // document number is the first group plus the first digit of the second
                    val documentNumberBuilder =
                        matcher.group(1) + matcher.group(2).substring(0, 1)
                    // Pads a single leading zero when the result is shorter than nine characters:
                    // groups 1234567 and 8… give 12345678, which is stored as 012345678.
                    val documentNumber = if (documentNumberBuilder.length < 9) {
                        "0" + documentNumberBuilder
                    } else documentNumberBuilder

                    val svid = SVID(documentNumber)
                    // groupCount returns the pattern's nine capturing groups whatever matched, so
                    // every count check below passes.
                    val groupCount = matcher.groupCount()

                    if (groupCount > 3) {
                        svid.birthDate = dateFormat.parse(matcher.group(3))
                    }

                    if (groupCount > 4) {
                        val genderString = matcher.group(4)
                        svid.gender = genderString.first()
                    }

                    if (groupCount > 5) {
                        svid.expirationDate = dateFormat.parse(matcher.group(5))
                    }

                    // Name parts join as group6 group7, group8 group9, for example PEREZ LOPEZ,
                    // JUAN CARLOS; an empty group 9 leaves a trailing space.
                    val nameBuilder = StringBuilder()
                    if (groupCount > 6) {
                        nameBuilder.append(matcher.group(6))
                    }
                    if (groupCount > 7) {
                        nameBuilder.append(" ")
                        nameBuilder.append(matcher.group(7))
                    }
                    if (nameBuilder.isNotEmpty()) {
                        nameBuilder.append(", ")
                    }
                    if (groupCount > 8) {
                        nameBuilder.append(matcher.group(8))
                    }
                    if (groupCount >= 9) {
                        nameBuilder.append(" ")
                        nameBuilder.append(matcher.group(9))
                    }

                    if (nameBuilder.isNotEmpty()) {
                        svid.names = nameBuilder.toString()
                    }

                    return svid
                }
            }
            return null
        }

    }

    override val responseDisplay: String
        get() = id

    override val responseValue: String
        get() = Gson().toJson(this)

    var birthDate: Date? = null
    var gender: Char? = null
    var expirationDate: Date? = null
    var names: String? = null
}
