/*
 * Round-trips a Serializable through Java serialization and a letter encoding for preference
 * storage. deserialize only reads back what serialize wrote.
 */
package info.obvobex.startrackwebservices.util

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/**
 * Turns a Serializable into a string that fits in SharedPreferences, and back. Each byte is
 * written as two letters 'a'..'p', one per half byte.
 */
object ObjectSerializer {

    @JvmStatic
    @Throws(IOException::class)
    fun serialize(obj: Serializable?): String {
        // Null becomes the empty string, which deserialize turns back into null.
        if (obj == null) return ""
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(obj) }
        val sb = StringBuilder()
        for (b in bytes.toByteArray()) {
            // Byte 0x3C gives 'd' then 'm' (high half 3, low half 12); masking with 0xF after the
            // shift keeps sign-extended negative bytes in 0..15.
            sb.append('a' + ((b.toInt() shr 4) and 0xF))
            sb.append('a' + (b.toInt() and 0xF))
        }
        return sb.toString()
    }

    /**
     * An empty string gives null.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun deserialize(str: String?): Any? {
        if (str.isNullOrEmpty()) return null
        // Integer halving drops an odd trailing letter.
        val bytes = ByteArray(str.length / 2)
        for (i in bytes.indices) {
            // Letters are not range-checked; the sum is cut to a byte by toByte.
            bytes[i] = (((str[i * 2] - 'a') shl 4) + (str[i * 2 + 1] - 'a')).toByte()
        }
        try {
            return ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() }
        } catch (e: ClassNotFoundException) {
            // Wrapping the exception means callers only have to handle IOException.
            throw IOException(e)
        }
    }
}
