/*
 * Wizard page for a time-of-day answer; it adds no state, so clone only rebuilds it and the
 * fragment is found by key.
 */
package info.obvobex.formslib.wizard.model

import androidx.fragment.app.Fragment

import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.ui.TimeOfDayFragment

class TimeOfDayPage(callbacks: ModelCallbacks, question: QuestionDef) : Page(callbacks, question)
{
  override fun clone(): Page
  {
    return TimeOfDayPage(mCallbacks, mQuestion)
  }

  override fun createFragment(): Fragment
  {
    return TimeOfDayFragment.create(key)
  }
}
