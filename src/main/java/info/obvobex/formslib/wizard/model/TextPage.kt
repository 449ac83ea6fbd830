/*
 * Open wizard page for free text, shown through TextFragment by key and counted complete once a
 * response value exists.
 */
package info.obvobex.formslib.wizard.model

import android.text.TextUtils

import androidx.fragment.app.Fragment

import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.ui.TextFragment

open class TextPage(callbacks: ModelCallbacks, question: QuestionDef) : Page(callbacks, question)
{
  /**
   * A null or empty response counts as not done.
   */
  override val isCompleted: Boolean
    get() = !TextUtils.isEmpty(getResponseValue())

  override fun clone(): Page
  {
    return TextPage(mCallbacks, mQuestion)
  }

  override fun createFragment(): Fragment
  {
    return TextFragment.create(key)
  }
}
