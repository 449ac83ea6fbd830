package info.obvobex.startrackwebservices.http

import java.io.IOException

/**
 * A request that the server answered with an HTTP error [code].
 */
open class HttpException(val code: Int, message: String?) : IOException(message)
