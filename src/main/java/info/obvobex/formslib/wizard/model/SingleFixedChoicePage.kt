/*
 * Wizard page offering a fixed list of choices, built once from the question's options as display
 * and value pairs that SingleChoiceFragment reads by position or as a copied list.
 */
package info.obvobex.formslib.wizard.model

import android.text.TextUtils

import androidx.fragment.app.Fragment

import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.ui.SingleChoiceFragment

open class SingleFixedChoicePage(callbacks: ModelCallbacks, question: QuestionDef)
  : Page(callbacks, question)
{
  /**
   * Each pair is (display, value); a question with null options yields no choices, so optionCount
   * is 0.
   */
  private val mChoices: List<Pair<String, String>> = question.questionOptions?.map {
    it.display to it.value
  } ?: listOf()

  open val optionCount get() = mChoices.size

  override val isCompleted: Boolean
    get() = !TextUtils.isEmpty(data.getString("response_value"))

  override fun clone(): Page
  {
    return SingleFixedChoicePage(mCallbacks, mQuestion)
  }

  override fun createFragment(): Fragment
  {
    return SingleChoiceFragment.create(key)
  }

  open fun getOptionAt(position: Int): Pair<String, String>
  {
    return mChoices[position]
  }

  open fun getChoices(): ArrayList<Pair<String, String>>
  {
    return ArrayList(mChoices)
  }
}
