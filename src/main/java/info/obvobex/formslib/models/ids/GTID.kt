package info.obvobex.formslib.models.ids

import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

/**
 * OCR/Machine Readable data of the national ID card
 */
class GTID(id: String) : OcrID(id) {

    companion object {
        val matcherPattern: Pattern = Pattern.compile(
            "GTM(\\d{14})" + //country, document num
                    "([SC]).*\n" +  //marital status, line break
                    "(\\d{6}).([MF])(\\d{6}).*\n" +  //bday, gender, expirationDate, line break
                    "([a-zA-Z]+)<([a-zA-Z]*)" //lastName, FirstName
        )
        /**
         * Only the line-1 pattern decides success; lines 2 and 3 fill optional fields when they
         * match.
         */
        private val gtIdPatternLine1 = Pattern.compile("IDGTM(\\d{14})([SC])")
        private val gtIdPatternLine2 = Pattern.compile("(\\d{6}).([MF])(\\d{6})")
        private val gtIdPatternLine3 = Pattern.compile("([a-zA-Z]+)<([a-zA-Z]*)")
        private val dateFormat = SimpleDateFormat("yyMMdd", Locale.US)

        /**
         * @param text the optical character recognition result from a valid Guatemalan ID card
         * @return the GTID, or null if the id could not be parsed
         */
        fun parse(text: String?): GTID? {
            if (text != null) {
                val matcherLine1 = gtIdPatternLine1.matcher(text)
                // if we find a pattern, then we know the strings that we extracted out are valid
                if (matcherLine1.find()) {
                    var documentNumber = matcherLine1.group(1)
                    // Drops the character at index 9 of the 14 digits, leaving a 13-character
                    // document number.
                    documentNumber = documentNumber.removeRange(9..9)
                    val gtid = GTID(documentNumber)
                    gtid.maritalStatus = matcherLine1.group(2).first()

                    // Line splitting starts at the first "IDGTM", so text above the machine
                    // readable zone does not shift the line indexes.
                    val lines = text.substring(text.indexOf("IDGTM")).split("\n")

                    // second line of the machine readable zone
                    if (lines.size > 1) {
                        val matcherLine2 = gtIdPatternLine2.matcher(lines[1])
                        if (matcherLine2.find()) {
                            // SimpleDateFormat maps two-digit years into a window around the
                            // current date, so "yyMMdd" years are ambiguous near that boundary; an
                            // unparseable date throws out of parse.
                            gtid.birthDate = dateFormat.parse(matcherLine2.group(1))
                            gtid.gender = matcherLine2.group(2).first()
                            gtid.expirationDate = dateFormat.parse(matcherLine2.group(3))
                        }
                    }
                    if (lines.size > 2) {
                        val matcherLine3 = gtIdPatternLine3.matcher(lines[2])
                        if (matcherLine3.find()) {
                            gtid.lastName = matcherLine3.group(1)
                            gtid.firstName = matcherLine3.group(2)
                        }
                    }
                    return gtid
                }
            }

            return null
        }
    }

    override val responseDisplay: String
        get() = id

    /**
     * The value sent back is the whole object as JSON; the display is just the id.
     */
    override val responseValue: String
        get() = Gson().toJson(this)

    var maritalStatus: Char? = null
    var birthDate: Date? = null
    var gender: Char? = null
    var expirationDate: Date? = null
    var lastName: String? = null
    var firstName: String? = null

}
