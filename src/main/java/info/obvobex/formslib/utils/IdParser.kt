/*
 * Recognizes identifier text against the GTID and SVID patterns and extracts its code portion.
 * parseResult tries the GTID pattern before the SVID one, so text matching both is parsed as GTID.
 * findCodeGT and findCodeSV cut from the first fixed prefix marker up to the last '<' character,
 * and null input gives null or false throughout.
 */
package info.obvobex.formslib.utils

import info.obvobex.formslib.models.ids.GTID
import info.obvobex.formslib.models.ids.OcrID
import info.obvobex.formslib.models.ids.SVID

class IdParser {

    companion object {
        /**
         * Both matchers are created up front, but the SVID one is searched only when the GTID one
         * finds nothing; no match gives null.
         */
        fun parseResult(text: String?): OcrID? {
            text?.apply {
                val matcherGT = GTID.matcherPattern.matcher(text)
                val matcherSV = SVID.matcherPattern.matcher(text)

                if (matcherGT.find()) {
                    return GTID.parse(text)
                }

                if (matcherSV.find()) {
                    return SVID.parse(text)
                }
            }

            return null
        }

        fun matchesGT(text: String?): Boolean {
            text?.apply {
                return GTID.matcherPattern.matcher(text).find()
            }

            return false
        }

        fun matchesSV(text: String?): Boolean {
            text?.apply {
                return SVID.matcherPattern.matcher(text).find()
            }

            return false
        }

        /**
         * Returns null when the prefix is absent or the last '<' sits at or before it. Example: if
         * the pattern matches, xxIDGTM123<< gives IDGTM123<, since the cut runs from index 2 up
         * to, but not including, index 11.
         */
        fun findCodeGT(text: String?): String? {
            text?.apply {
                if (matchesGT(this)) {
                    val start = text.indexOf("IDGTM")
                    val limit = text.lastIndexOf("<")

                    if (start < 0 || limit > text.length || start >= limit)
                        return null

                    return text.substring(start, limit)
                }
            }

            return null
        }

        /**
         * Same cut as findCodeGT, using the other prefix and the SVID pattern.
         */
        fun findCodeSV(text: String?): String? {
            text?.apply {
                if (matchesSV(this)) {
                    val start = text.indexOf("IDSLV")
                    val limit = text.lastIndexOf("<")

                    if (start < 0 || limit > text.length || start >= limit)
                        return null

                    return text.substring(start, limit)
                }
            }

            return null
        }
    }
}
