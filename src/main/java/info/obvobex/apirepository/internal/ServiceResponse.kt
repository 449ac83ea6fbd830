/*
 * Carries a service call's outcome; code defaults to 200, and setCode returns the same instance
 * for chaining.
 */
package info.obvobex.apirepository.internal

open class ServiceResponse(
    val success: Boolean = false,
    val errorMsg: String = ""
) {
    var code: Int = 200

    fun setCode(code: Int): ServiceResponse {
        this.code = code
        return this
    }
}
