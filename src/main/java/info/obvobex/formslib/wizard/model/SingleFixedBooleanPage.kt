/*
 * Wizard page for one boolean question that hands its question to SingleBooleanFragment and holds
 * an optional label and description set by chained setters.
 */
package info.obvobex.formslib.wizard.model

import androidx.fragment.app.Fragment

import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.ui.SingleBooleanFragment

class SingleFixedBooleanPage(callbacks: ModelCallbacks, question: QuestionDef)
  : Page(callbacks, question)
{
  var label: String? = null

  var desc = ""
    protected set

  /**
   * Copies only callbacks and question, so label and desc go back to null and empty.
   */
  override fun clone(): Page
  {
    return SingleFixedBooleanPage(mCallbacks, mQuestion)
  }

  override fun createFragment(): Fragment
  {
    return SingleBooleanFragment.create(mQuestion)
  }

  fun setLabel_2(label: String): SingleFixedBooleanPage
  {
    this.label = label
    return this
  }

  fun setDescription(desc: String): SingleFixedBooleanPage
  {
    this.desc = desc
    return this
  }
}
