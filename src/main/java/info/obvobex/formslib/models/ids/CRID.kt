/*
 * Turns raw PDF417 barcode bytes into a CRID. It XORs each byte with a repeating key, turns every
 * non-alphanumeric result into a space, and cuts the decoded text into fixed-width fields. Any
 * slicing failure makes parse return null. The class extends the memberless PDF417ID, renders
 * itself as Gson JSON in toString, and compares equal only when all seven fields match.
 */
package info.obvobex.formslib.models.ids

import com.google.gson.Gson

/**
 * Identity data decoded from an XOR-obfuscated PDF417 barcode payload
 */
class CRID(
    val id: String,
    val lastName1: String,
    val lastName2: String,
    val name: String,
    val gender: Char,
    val birthday: String,
    val expirationDate: String
)

    : PDF417ID() {

    companion object {
        // placeholder key, supply the real one
        private val keysArray = byteArrayOf(0x00)

        fun parse(raw: ByteArray): CRID? {
            var response: String = ""
            var _index: Int = 0
            for (item in raw) {
                // decode each byte; anything not alphanumeric becomes a space
                var c = (item.toInt() xor keysArray[_index].toInt()).toByte().toInt().toChar()
                if (!Regex("^[a-zA-Z0-9]*\$").matches(c.toString())) {
                    c = ' '
                }
                response += c.toString()
                // Wraps the key index so the key repeats every keysArray.size bytes.
                _index = (_index + 1) % keysArray.size
            }
            return try {
                // The slices need at least 108 decoded characters; shorter input throws, the
                // exception is caught below, and parse returns null.
                val id = response.substring(0, 9).trim()
                val lastName1 = response.substring(9, 35).trim()
                val lastName2 = response.substring(35, 61).trim()
                val name = response.substring(61, 91).trim()
                val gender = response[91]
                // Four, two and two characters are joined by dashes, so 19850312 becomes
                // 1985-03-12; dates are neither trimmed nor validated.
                val birthDate =
                    response.substring(92, 96) + "-" + response.substring(96, 98) + "-" + response.substring(
                        98,
                        100
                    )
                val expiryDate =
                    response.substring(100, 104) + "-" + response.substring(104, 106) + "-" + response.substring(
                        106,
                        108
                    )
                CRID(id, lastName1, lastName2, name, gender, birthDate, expiryDate)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

    }

    override fun toString(): String = Gson().toJson(this).toString()
    fun shortString(): String = "$id: $lastName1, $lastName2, $name"
    override fun equals(other: Any?): Boolean {
        return other != null && other is CRID && id == other.id && lastName1 == other.lastName1 && lastName2 == other.lastName2 && name == other.name && gender == other.gender && birthday == other.birthday && expirationDate == other.expirationDate
    }
}
