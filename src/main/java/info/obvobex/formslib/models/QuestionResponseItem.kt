/*
 * Plain holder for one answer's fields, with no serialization; only response and photosInfo are
 * mutable.
 */
package info.obvobex.formslib.models

class QuestionResponseItem(
    val id: Int,
    var response: String?,
    val responseDisplay: String?,
    val duration: Long = 0L,
    val type: String,
    var photosInfo: String = "",
    val repetition: Int = 0
)
