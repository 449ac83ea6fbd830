/*
 * Outcome of a send: a status Type, an optional message, and an objectId that defaults to -1.
 */
package info.obvobex.apirepository.model

class SendResult(
	val type: Type,
	val message: String = "",
	val objectId: Long = -1L
) {
	enum class Type {
		SUCCESS, FAIL_BACKOFF, FAIL_MANUAL
	}
}
