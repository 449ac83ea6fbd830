/*
 * Common server reply with a success flag and optional error text; the HTTP status is attached
 * separately, after parsing.
 */
package info.obvobex.lib.auth

/**
 * The envelope of the server's answers, with the HTTP code it came with.
 */
open class StsaApiResponse(
    val success: Boolean = false,
    val errorMsg: String? = null
) {
    /**
     * Marked transient so field-based serializers skip it; it is filled only through code(), since
     * the setter is private.
     */
    @Transient
    var httpCode: Int = 0
        private set

    fun code(code: Int) {
        httpCode = code
    }
}
