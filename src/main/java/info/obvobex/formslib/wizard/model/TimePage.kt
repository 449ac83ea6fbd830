/*
 * Wizard page for a time answer whose only work is cloning itself and building a TimeFragment for
 * its key.
 */
package info.obvobex.formslib.wizard.model

import androidx.fragment.app.Fragment

import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.ui.TimeFragment

class TimePage(callbacks: ModelCallbacks, question: QuestionDef) : Page(callbacks, question)
{
  override fun clone(): Page
  {
    return TimePage(mCallbacks, mQuestion)
  }

  override fun createFragment(): Fragment
  {
    return TimeFragment.create(key)
  }
}
