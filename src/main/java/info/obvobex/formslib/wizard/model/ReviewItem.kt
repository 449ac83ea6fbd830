/*
 * Plain data for one review row: the question, its position and its shown answer.
 */
package info.obvobex.formslib.wizard.model

open class ReviewItem(
    val questionId: Int,
    val index: Int,
    var title: String?,
    var displayValue: String?,
    val type: String = ""
)
