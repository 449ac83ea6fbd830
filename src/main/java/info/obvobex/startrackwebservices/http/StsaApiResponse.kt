package info.obvobex.startrackwebservices.http

/**
 * The envelope fields that every answer of the server carries; the responses with a payload extend it.
 */
open class StsaApiResponse(
    val success: Boolean = false,
    val errorMsg: String? = null
)
