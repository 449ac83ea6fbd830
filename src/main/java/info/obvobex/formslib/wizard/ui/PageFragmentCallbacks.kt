package info.obvobex.formslib.wizard.ui

import info.obvobex.formslib.wizard.model.AbstractWizardModel
import info.obvobex.formslib.wizard.model.Page

/**
 * A callback interface that allows activities to retrieve question response.
 */
interface PageFragmentCallbacks {
    /**
     * Retrieves a single question response. This will return null if the response was not
     * answered or not displayed.
     */
    fun getQuestionResponseDisplay(questionId: Int): String?
    fun getQuestionResponseValue(questionId: Int): String?

    /**
     * Save a single question response.
     */
    fun setQuestionResponse(questionId: Int, display: String, value: String? = null)

    /**
     * Persists the responses set so far; called right after each change.
     */
    fun savePendingSurveyState()

    /**
     * The older wizard keeps answers in its page model: pages built by key find their page here.
     */
    fun onGetPage(key: String): Page? = null

    fun onGetModel(): AbstractWizardModel? = null
}
