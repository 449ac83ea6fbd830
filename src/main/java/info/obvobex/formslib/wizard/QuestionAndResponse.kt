/*
 * Pairs a question definition with its response item as one data value with value-based equality.
 */
package info.obvobex.formslib.wizard

import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.models.QuestionResponseItem

data class QuestionAndResponse(val question: QuestionDef, val response: QuestionResponseItem) {

}
