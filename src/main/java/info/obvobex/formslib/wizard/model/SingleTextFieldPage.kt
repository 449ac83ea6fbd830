/*
 * Wizard page for one text field: it passes its question to SingleTextFieldFragment and keeps a
 * description set only through the chained setDescription.
 */
package info.obvobex.formslib.wizard.model

import androidx.fragment.app.Fragment

import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.ui.SingleTextFieldFragment

class SingleTextFieldPage(callbacks: ModelCallbacks, question: QuestionDef)
  : Page(callbacks, question)
{
  var desc = ""
    private set

  /**
   * The copy starts with an empty desc.
   */
  override fun clone(): Page
  {
    return SingleTextFieldPage(mCallbacks, mQuestion)
  }

  override fun createFragment(): Fragment
  {
    return SingleTextFieldFragment.create(mQuestion)
  }

  fun setDescription(desc: String): SingleTextFieldPage
  {
    this.desc = desc
    return this
  }
}
