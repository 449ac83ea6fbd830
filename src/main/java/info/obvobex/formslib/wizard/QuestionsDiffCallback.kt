/*
 * Tells DiffUtil how an old and a new question list line up, matching items by id.
 */
package info.obvobex.formslib.wizard

import androidx.recyclerview.widget.DiffUtil
import info.obvobex.formslib.models.QuestionDef

/**
 * Questions are the same item when their ids match; a question keeps its page while others come
 * and go.
 */
class QuestionsDiffCallback(
    private val oldQuestions: List<QuestionDef>,
    private val newQuestions: List<QuestionDef>
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = oldQuestions.size

    override fun getNewListSize(): Int = newQuestions.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldQuestions[oldItemPosition].id == newQuestions[newItemPosition].id

    /**
     * Only id, type and text are compared, so a change to any other field of a question is not
     * reported as a content change.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldQuestions[oldItemPosition]
        val new = newQuestions[newItemPosition]
        return old.id == new.id && old.type == new.type && old.text == new.text
    }
}
