/*
 * Open HttpException subtype built from a status code and nullable message; NotFoundIOException
 * extends it for 404.
 */
package info.obvobex.startrackwebservices.http

open class NotRetryableHttpException(code: Int, message: String?) : HttpException(code, message)
