/*
 * Builds a DriverLicenseGT from pipe-separated scanned text. The document number comes from the
 * end of the first token, and later tokens fill the optional fields strictly by position. A field
 * stays null when its token is absent, and parse is the only code that sets the private fields.
 */
package info.obvobex.formslib.models.ids

import java.text.SimpleDateFormat
import java.util.Locale

class DriverLicenseGT(
    val documentNumber: String
) {
    private var type: String? = null
    private var firstName: String? = null
    private var secondName: String? = null
    private var lastName1: String? = null
    private var lastName2: String? = null
    private var lastName3: String? = null
    private var birthDate: String? = null
    private var expirationDate: String? = null
    private var idNumber: String? = null
    private var phoneNumber: String? = null

    companion object {
        private val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.US)

        /**
         * @param text the raw scanned text, fields separated by "|"
         * @return the driver license, or null if it could not be parsed
         */
        fun parse(text: String): DriverLicenseGT? {
            val tokens = text.split("|")
            if (tokens.isNotEmpty()) {
                val firstToken = tokens.first()
                if (11 <= firstToken.length) {
                    // Keeps the last 11 characters, so a first token ABC12345678901 gives
                    // 12345678901; first tokens shorter than 11 characters fail the check above
                    // and yield null.
                    val documentNumber = tokens[0].substring(tokens[0].length - 11)
                    val gtid = DriverLicenseGT(documentNumber)
                    // process the remaining tokens
                    val count = tokens.size
                    // Index 1 is the type, followed by names, dates, ID number and phone. An empty
                    // token between two pipes is stored as an empty string, not null, and tokens
                    // after index 10 are ignored.
                    if (count > 1) gtid.type = tokens[1]
                    if (count > 2) gtid.firstName = tokens[2]
                    if (count > 3) gtid.secondName = tokens[3]
                    if (count > 4) gtid.lastName1 = tokens[4]
                    if (count > 5) gtid.lastName2 = tokens[5]
                    if (count > 6) gtid.lastName3 = tokens[6]
                    if (count > 7) gtid.birthDate = tokens[7]
                    if (count > 8) gtid.expirationDate = tokens[8]
                    if (count > 9) gtid.idNumber = tokens[9]
                    if (count > 10) gtid.phoneNumber = tokens[10]
                    return gtid
                }
            }
            return null
        }

    }
}
