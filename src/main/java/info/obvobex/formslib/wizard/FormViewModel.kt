/*
 * Holds the state of a paged form wizard: the answers keyed by question id, the path of questions
 * reached through skip logic and visibility conditions, and the LiveData the UI observes. Each
 * call to updateResponse stores the answer, rebuilds the question stack, republishes the question
 * and answer pairs, then recomputes the button states, in that order, because the later steps read
 * the stack built first. The visible list stops at the first question that fails validation, and a
 * review page is added once every question passes. On completion, the paired answers are copied
 * into the given FormResponse with a new timestamp and a summed duration, either as JSON or inside
 * a result Intent.
 */
package info.obvobex.formslib.wizard

import android.content.Intent
import android.location.Location
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import info.obvobex.formslib.models.Condition
import info.obvobex.formslib.models.FormDef
import info.obvobex.formslib.models.FormResponse
import info.obvobex.formslib.models.FormResponseJson
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.models.QuestionResponse
import info.obvobex.formslib.models.QuestionResponseItem
import info.obvobex.formslib.models.SkipLogicItem
import java.lang.reflect.Type

class FormViewModel(
    val formDef: FormDef,
    currentPage: Int = 0,
    private val formResponse: FormResponse,
    private val contactEmailAutofill: String?
) : ViewModel() {
    /**
     * associateBy keeps the last question for a repeated id; setResponse uses this map to find a
     * question's type.
     */
    private val allQuestions: Map<Int, QuestionDef> = formDef.questions.associateBy { it.id }
    /**
     * These are the questions on the current path that pass their visibility condition, in form
     * order; a page position is an index into this list.
     */
    private var questionStack: List<QuestionDef> = listOf<QuestionDef>()

    private val _visibleQuestions = MutableLiveData<List<QuestionDef>>()
    private val _currentPage = MutableLiveData<Int>(currentPage)

    /**
     * Seeded from the saved response stack so a resumed form keeps its answers; this is a new map,
     * so adding entries does not change formResponse.responseStack.
     */
    private val responses: MutableMap<Int, QuestionResponseItem> =
        formResponse.responseStack.associateBy { it.id }.toMutableMap()
    private val _questionAndResponses = MutableLiveData<List<QuestionAndResponse>>()

    val nextButtonState = MutableLiveData(ButtonState.DISABLED)
    val prevButtonState = MutableLiveData(ButtonState.DISABLED)

    private val gridTypeToken: Type by lazy { object: TypeToken<Map<Int, List<Int>>>(){}.type }
    private val gson: Gson by lazy { Gson() }

    /**
     * start must build the question stack before the pairs and button states are computed, because
     * both read it.
     */
    init {
        start()
        updateQuestionsAndResponses()
        updateButtonsState()
    }

    val visibleQuestions: LiveData<List<QuestionDef>>
        get() = _visibleQuestions
    val currentPage: LiveData<Int> get() = _currentPage
    val questionAndResponses: LiveData<List<QuestionAndResponse>>
        get() = _questionAndResponses

    private fun updateQuestionsAndResponses() {
        Log.d("FormViewModel", "updateQuestionsAndResponses responses: $responses")
        // The labelled return drops questions with no stored answer, so the list holds only
        // answered questions, in stack order.
        _questionAndResponses.value = questionStack.mapNotNull {
            QuestionAndResponse(
                question = it,
                response = responses[it.id] ?: return@mapNotNull null
            )
        }
    }

    /**
     * The stack is built after the contact email is autofilled, so the autofilled answer counts
     * for the visible pages.
     */
    fun start() {

        // Only a non-empty autofill is applied, and it replaces any saved answer to the first
        // "send_to_contact" question.
        if (contactEmailAutofill.isNullOrEmpty() == false) {
            val defaultContactQuestion = formDef.questions.find { it.type == "send_to_contact" }
            if (defaultContactQuestion != null) {
                responses[defaultContactQuestion.id] = QuestionResponseItem(
                    id = defaultContactQuestion.id,
                    response = contactEmailAutofill,
                    responseDisplay = contactEmailAutofill,
                    type = defaultContactQuestion.type
                )
            }
        }

        updateQuestionStack()
    }

    private fun generateResponseList(
        responsesStr: String?
    ): List<QuestionResponse> {
        val result = mutableListOf<QuestionResponse>()
        val formResponseJson = generateJsonResponse(
            responsesStr = responsesStr,
            formId = formDef.id,
            formTitle = formDef.title
        )
        val responseStack = formResponseJson.getResponseStack() ?: return result
        for (i in 0 until responseStack.length()) {
            val responseJsonObj = responseStack.getJSONObject(i)
            result.add(QuestionResponse.fromJsonObject(responseJsonObj))
        }
        return result
    }

    private fun generateJsonResponse(
        responsesStr: String?,
        formId: Long,
        formTitle: String,
        location: Location? = null,
        clientId: String? = null,
        user: String? = null,
        workId: String? = null
    ): FormResponseJson {
        return if (responsesStr != null) {
            FormResponseJson.fromStringResponses(
                responsesStr,
                formId,
                formTitle
            )
        } else {
            val formResponse = FormResponseJson(
                formId,
                formTitle,
                clientId,
                user,
                workId
            )

            formResponse.addGps(location)
        }
    }

    /**
     * A choice answer containing "||" is treated as an "other" answer, and skip logic sees it as
     * "-1".
     */
    private fun answerIsOtherOption(response: String?, type: String?): Boolean =
        (type == "picker" || type == "checkbox") && response?.contains("||") == true

    private fun isSingleOrMultipleChoice(question: QuestionDef): Boolean =
        question.type == "picker" || question.type == "checkbox"

    private fun updateQuestionStack() {
        val visitedQuestions = mutableListOf<QuestionDef>()
        var index = 0
        // Walks the form from the first question, following forward skip rules and recording each
        // question it lands on.
        while (index < formDef.questions.size) {
            val question = formDef.questions[index]
            visitedQuestions.add(question)
            val answer = responses[question.id]?.response
            // For example, a picker answered "x||typed text" is matched against a skip rule whose
            // optionValue is "-1".
            val answerToUse = if (answerIsOtherOption(answer, question.type)) "-1" else answer
            // Choice questions pick the rule matching the chosen option; other types take their
            // first rule, which applies only once the question has an answer.
            val skipLogic: SkipLogicItem? = if (isSingleOrMultipleChoice(question)) {
                question.skipLogic?.find {
                    it.optionValue == answerToUse
                }
            } else {
                question.skipLogic?.firstOrNull()
            }
            if (answerToUse != null && skipLogic != null) {
                // A target of -1 ends the walk, so later questions are never visited.
                if (skipLogic.toQuestionId == -1) break
                val destinationIndex = formDef.questions.indexOfFirst { skipLogic.toQuestionId == it.id }
                // Only forward jumps are taken: at index 2 with a target at index 5, questions 3
                // and 4 are skipped; a missing target (-1) or a backward one falls through to the
                // next question.
                if (destinationIndex > index) {
                    index = destinationIndex
                    continue
                }
            }
            index++
        }

        // Of the visited questions, keep those without a visibility condition
        // and those whose condition is met by the answer already given
        questionStack = visitedQuestions.filter { question ->
            val visibilityCondition = question.visibilityCondition
            // If the controlling question has no answer, both EQUALS and NOT_EQUALS fail below, so
            // the question stays hidden until that answer exists.
            val conditionAnswer = visibilityCondition?.let { responses[it.questionId] }?.response

            visibilityCondition == null ||
                (visibilityCondition.condition() == Condition.EQUALS && conditionAnswer != null &&
                    conditionAnswer == visibilityCondition.answerValue) ||
                (visibilityCondition.condition() == Condition.NOT_EQUALS && conditionAnswer != null &&
                    conditionAnswer != visibilityCondition.answerValue)
        }

        val allQuestionsResponded = questionStack.all { isValid(it) }
        val questionsToAdd = mutableListOf<QuestionDef>()
        // Questions are shown up to and including the first invalid one: with A valid, B invalid
        // and C, the pages are A and B, so paging cannot pass an unmet question.
        for (question in questionStack) {
            questionsToAdd.add(question)
            if (!isValid(question)) break
        }
        // The review page is added only when every question in the stack is valid.
        _visibleQuestions.value = if (allQuestionsResponded) {
            questionsToAdd + QuestionDef.reviewQuestion()
        } else {
            questionsToAdd
        }
    }

    val questionStackSize: Int
        get() = questionStack.size

    private fun setResponse(
        questionId: Int,
        display: String?,
        value: String?
    ): QuestionResponseItem {
        // The stored response prefers the value and falls back to the display text when the value
        // is null.
        val questionResponse = value ?: display
        val question = allQuestions[questionId]
        // An id not in the form is stored with the type "textbox".
        val questionType = question?.type ?: "textbox"
        val response = QuestionResponseItem(
            id = questionId,
            response = questionResponse,
            responseDisplay = display,
            duration = 0L,
            type = questionType,
            repetition = 0
        )
        responses[questionId] = response
        return response
    }

    /**
     * The stack is rebuilt before the pairs and buttons because a new answer can change skip paths
     * and visibility.
     */
    fun updateResponse(questionId: Int, display: String?, value: String?) {
        setResponse(questionId, display, value)

        updateQuestionStack()
        updateQuestionsAndResponses()
        updateButtonsState()
    }

    fun getResponseValue(questionId: Int): String? = responses[questionId]?.response

    fun getResponseDisplay(questionId: Int): String? = responses[questionId]?.responseDisplay

    /**
     * Positions outside the stack, such as the review page, count as invalid.
     */
    fun isValidAtPosition(position: Int): Boolean {
        return if (position >= 0 && position < questionStack.size) {
            val question = questionStack[position]
            isValid(question)
        } else {
            false
        }
    }

    /**
     * A question that is not required is always valid, whatever its answer.
     */
    private fun isValid(question: QuestionDef): Boolean = !question.required || isValidResponse(question)

    private fun isValidResponse(question: QuestionDef): Boolean {
        return when(question.type) {
            // description questions need no answer
            "description" -> true
            "grid" -> {
                val response = getResponseValue(question.id)
                val rows = question.rows
                if (response.isNullOrBlank() || rows == null)
                    return false

                val gridResponse = try {
                    gson.fromJson<Map<Int, List<Int>>>(response, gridTypeToken)
                } catch (e: JsonParseException) {
                    // an unparsable grid response is treated as valid
                    return true
                }

                // Each row needs an entry with at least one choice: with three rows, a response
                // having keys 0 and 1 only gives a size of 2, which is less than 3, so the
                // question is invalid.
                return gridResponse.size >= rows.size && (gridResponse.isEmpty() || gridResponse.values.all { it.isNotEmpty() })
            }
            "picker", "checkbox" -> {
                // A checkbox with no options counts as answered.
                if (question.type == "checkbox" && question.questionOptions.isNullOrEmpty()) return true
                val isChoiceUnanswered = getResponseValue(question.id).let {
                    // The string "||||" counts as no choice, like null or empty.
                    it == null || it == "||||" || it == ""
                }
                !isChoiceUnanswered
            }
            else -> !getResponseValue(question.id).isNullOrBlank()
        }
    }

    fun setCurrentPage(position: Int) {
        _currentPage.value = position
        updateButtonsState()
    }

    private fun updateButtonsState() {
        // Without a current page, both button states stay as they are.
        val currentPage = _currentPage.value ?: return
        // A page at or past the stack size is the review page, so Next shows FINISHED.
        if (currentPage >= questionStack.size) {
            nextButtonState.value = ButtonState.FINISHED
            prevButtonState.value = ButtonState.ENABLED
        } else if (currentPage >= 0) {
            nextButtonState.value = if (isValid(questionStack[currentPage]))
                ButtonState.ENABLED
            else
                ButtonState.DISABLED
            // Previous is disabled only on the first page.
            prevButtonState.value = if (currentPage > 0)
                ButtonState.ENABLED
            else
                ButtonState.DISABLED
        }
    }

    private fun questionAndResponsesValue(): List<QuestionAndResponse> {
        return _questionAndResponses.value ?: emptyList()
    }

    fun hasAnswers(): Boolean {
        // An autofilled contact answer alone makes this true.
        return responses.values.any { it.response != null }
    }

    private fun getFormResult(): FormResponse {
        val qrs = questionAndResponsesValue()
        // Durations are summed over answered questions; items created by setResponse carry 0.
        val duration = qrs.fold(0L) { total, qr -> total + qr.response.duration }
        val results = qrs.map {
            // Signature items report their display text as the response, and picture items copy
            // the display text into photosInfo, or an empty string when it is null.
            it.response.also { qr ->
                if (qr.type == "signature") {
                    qr.response = qr.responseDisplay
                }
                if (qr.type == "takepicture") {
                    qr.photosInfo = qr.responseDisplay ?: ""
                }
            }
        }
        return formResponse.copy(
            timestamp = System.currentTimeMillis(),
            responseStack = results,
            duration = duration
        )
    }

    fun getPendingFormResultStr(): String {
        return getPendingFormResult().toJsonString(gson)
    }

    /**
     * Unlike getFormResult, the items are passed on without changing signature or picture fields.
     */
    private fun getPendingFormResult(): FormResponse {
        val qrs = questionAndResponsesValue()
        val duration = qrs.fold(0L) { total, qr -> total + qr.response.duration }
        return formResponse.copy(
            timestamp = System.currentTimeMillis(),
            responseStack = qrs.map { it.response },
            duration = duration
        )
    }

    /**
     * A null pendingFormId is sent as 0.
     */
    fun getResultIntent(pendingFormId: Long?): Intent {
        val result = getFormResult()
        val data: Intent = Intent()
            .putExtra("extra_form", formDef)
            .putExtra(
                "extra_responses", result.toJsonString(gson)
            )
            .putExtra("id", formDef.id)
            .putExtra("name", formDef.title)
            .putExtra("timestamp", result.timestamp)
            .putExtra("extra_pending_form_id", pendingFormId ?: 0L)
        return data
    }
}

/**
 * Take elements while [predicate] returns true, and
 * include the element that makes the [predicate] return false.
 *
 * Useful as an alternative to `takeUntil` when implementing
 * a selector and matching a value, for example
 */
fun <T> Iterable<T>.takeWhileInclusive(predicate: (T) -> Boolean): List<T> {
    val list = ArrayList<T>()
    val outerIterator = iterator()
    while (outerIterator.hasNext()) {
        val element = outerIterator.next()
        val isProcessable = predicate(element)
        list.add(element)
        // The failing element is added before the break: on [1, 2, 5, 3] with "less than 4", the
        // result is [1, 2, 5].
        if (!isProcessable) {
            break
        }
    }
    return list
}
