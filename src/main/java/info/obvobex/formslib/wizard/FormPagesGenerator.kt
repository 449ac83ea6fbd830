/*
 * Turns a form definition into a tree of wizard pages and reads their answers back as JSON. The
 * constructor first parses any saved responses string into a map keyed by question id, then starts
 * the root page list. generatePageList walks the questions, and generatePage picks a page class
 * from each question's type string. It recurses into sub-questions for the checkbox "other" option
 * and for picker branches, and addResponseToPage fills in saved answers. The response getters read
 * from mRootPageList and wrap its response stack with the form's id and title.
 */
package info.obvobex.formslib.wizard

import android.content.Context
import android.util.Log
import androidx.collection.SparseArrayCompat
import info.obvobex.formslib.models.ExternalJobContact
import info.obvobex.formslib.models.ExternalPhone
import info.obvobex.formslib.models.FormDef
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.models.QuestionResponse
import info.obvobex.formslib.ui.VehicleType
import info.obvobex.formslib.wizard.model.AbstractWizardModel
import info.obvobex.formslib.wizard.model.BranchPage
import info.obvobex.formslib.wizard.model.DatePage
import info.obvobex.formslib.wizard.model.DateTimePage
import info.obvobex.formslib.wizard.model.GeoPage
import info.obvobex.formslib.wizard.model.IdScanPage
import info.obvobex.formslib.wizard.model.ImagePage
import info.obvobex.formslib.wizard.model.MoneyPage
import info.obvobex.formslib.wizard.model.MultipleFixedChoicePage
import info.obvobex.formslib.wizard.model.NumberPage
import info.obvobex.formslib.wizard.model.Page
import info.obvobex.formslib.wizard.model.PageList
import info.obvobex.formslib.wizard.model.QRScanPage
import info.obvobex.formslib.wizard.model.RatingPage
import info.obvobex.formslib.wizard.model.SendToContactPage
import info.obvobex.formslib.wizard.model.SignaturePage
import info.obvobex.formslib.wizard.model.SingleFixedChoicePage
import info.obvobex.formslib.wizard.model.SingleTextFieldPage
import info.obvobex.formslib.wizard.model.TimeOfDayPage
import info.obvobex.formslib.wizard.model.TimePage
import info.obvobex.formslib.wizard.model.VehicleDamagePage
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FormPagesGenerator(
        val context: Context,
        private val survey: FormDef,
        responsesStr: String?,
        private val vehicleType: VehicleType?,
        private val externalPhone: ExternalPhone?,
        private val externalJobContactList: List<ExternalJobContact>?
) : AbstractWizardModel() {

    /**
     * Holds saved answers by question id; it is declared above the init block so that it exists
     * before init fills it.
     */
    private val responses: SparseArrayCompat<QuestionResponse?> = SparseArrayCompat()
    init {
        val responsesHash = getResponsesHash(responsesStr)

        responsesHash?.let {
            for (i in 0 until it.size()) {
                responses.put(it.keyAt(i), it.valueAt(i))
            }
        }

        // Runs only after responses are copied in, so any pages it causes to be built can already
        // pick up saved answers.
        startRootPageList()
    }

    /**
     * Parses the JSON encoded responses and puts them into a SparseArray for detailed
     * pages
     *
     * @return responses by question id, or null if there are none or they can't be parsed
     */
    private fun getResponsesHash(responsesStr: String?): SparseArrayCompat<QuestionResponse?>? {
        // A null string gives null, which leaves responses empty.
        responsesStr ?: return null

        val hash: SparseArrayCompat<QuestionResponse?> = SparseArrayCompat()

        try {
            val jsonResults = JSONObject(responsesStr)

            // A missing or null responseStack yields an empty map rather than null.
            if (!jsonResults.isNull("responseStack")) {
                val array = jsonResults.getJSONArray("responseStack")
                Log.d("HASHMAP", "array: $array")
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    Log.d("HASHMAP", "item: $item")
                    // Entries whose response is null or absent are skipped, and for a duplicate id
                    // the later entry replaces the earlier one; for example
                    // {"id":3,"response":"a","responseDisplay":"A","duration":12} becomes key 3
                    // with value "a", display "A" and duration 12.
                    if (!item.isNull("response")) {
                        hash.put(item.getInt("id"),
                                QuestionResponse(item.getInt("id"))
                                        .setResponseValue(item.getString("response"))
                                        .setResponseDisplay(item.getString("responseDisplay"))
                                        .setDuration(item.getLong("duration"))
                        )
                    }
                }
            }

        } catch (e: JSONException) {
            e.printStackTrace()
            // One malformed item, such as one lacking responseDisplay or duration, discards the
            // whole map, including entries parsed before it.
            return null
        }

        return hash
    }

    /**
     * Builds a JSON object of the responses
     *
     * @return JSON representation of responses
     */
    fun getJsonResponses(): JSONObject {
        val fullResponses = JSONObject()
        // The stack comes from the root page list, so it reflects the answers the pages currently
        // hold.
        val responseStack = mRootPageList.jsonResponses
        try {
            fullResponses.put("id", survey.id)
            fullResponses.put("title", survey.title)
            fullResponses.put("responseStack", responseStack)

        } catch (e: JSONException) {
            // On failure the error is printed, and the object is returned with whatever fields
            // were already put.
            e.printStackTrace()
        }

        return fullResponses
    }

    fun getResponseStack(): JSONArray {
        return mRootPageList.jsonResponses
    }

    /**
     * Uses the same envelope as getJsonResponses, but its stack comes from the root page list's
     * jsonResponsesToSend instead of jsonResponses.
     */
    internal val jsonResponsesToSend: JSONObject
        get() {
            val fullResponses = JSONObject()
            val responseStack = mRootPageList.jsonResponsesToSend
            try {
                fullResponses.put("id", survey.id)
                fullResponses.put("title", survey.title)
                fullResponses.put("responseStack", responseStack)

            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return fullResponses
        }

    /**
     * Generate a PageList of all questions
     */
    private fun generatePageList(questions: List<QuestionDef>?): PageList {
        // Check if there's responses to add to pages
        val addResponses = responses.size() > 0
        val pageList = PageList()
        // A null question list gives an empty PageList, and questions whose type generatePage does
        // not recognise are left out.
        questions?.forEach { questionDef ->
            generatePage(questionDef, addResponses)?.let {
                pageList.add(it)
            }
        }

        return pageList
    }

    private fun generatePage(question: QuestionDef, addResponse: Boolean): Page? {
        var page: Page? = null

        // Types are matched exactly, case included; dateTime/datetime is the only spelling variant
        // accepted, and any other type leaves page null.
        when (question.type) {
            "textbox" -> {
                page = SingleTextFieldPage(this, question)
            }
            "rating" -> {
                page = RatingPage(this, question)
            }
            "checkbox" -> {
                val checkboxPage = MultipleFixedChoicePage(this, question)

                val questionOptions = question.questionOptions
                if (!questionOptions.isNullOrEmpty()) {
                    // Only the last option's sub-questions are turned into pages, attached as the
                    // others option.
                    val subQuestions = questionOptions[questionOptions.size - 1].subQuestions
                    subQuestions?.let {
                        checkboxPage.addOthersOption(generatePageList(it))
                    }
                } else {
                    checkboxPage.setRequired(false)
                }
                page = checkboxPage
            }
            "picker" -> {
                if (!question.questionOptions.isNullOrEmpty()) {
                    // Each option gets its own branch of pages, built recursively from its
                    // sub-questions and keyed by the option's display text and value; an option
                    // without sub-questions gets an empty branch.
                    val branchPage = BranchPage(this, question)

                    question.questionOptions?.forEach { option ->
                        val pageList = PageList()
                        pageList.addAll(generatePageList(option.subQuestions))
                        branchPage.addPages(option.display, option.value, pageList)
                    }
                    page = branchPage
                } else {
                    // Without options, the picker falls back to a plain single-choice page.
                    page = SingleFixedChoicePage(this, question)
                }
            }
            "number-2" -> {
                page = NumberPage(this, question)
            }
            "qr" -> {
                page = QRScanPage(this, question)
            }
            "dateTime", "datetime" -> {
                page = DateTimePage(this, question)
            }
            "time" -> {
                page = TimePage(this, question)
            }
            "date" -> {
                page = DatePage(this, question)
            }
            "timeOfDay" -> {
                page = TimeOfDayPage(this, question)
            }
            "money" -> {
                page = MoneyPage(this, question)
            }
            "takepicture" -> {
                page = ImagePage(this, question)
            }
            "signature" -> {
                page = SignaturePage(this, question)
            }
            "gps" -> {
                // The GPS error, poi and area settings are applied only when the question has a
                // validation block.
                val geoPage = GeoPage(this, question)

                // Optional validation
                question.validation?.let { validation ->
                    if (validation.maxError > 10) {
                        // maxError is raised to at least 10: a maxError of 5 or 10 gives 10, while
                        // 25 stays 25.
                        geoPage.setGpsError(validation.maxError)
                    } else {
                        geoPage.setGpsError(10)
                    }

                    geoPage.poisIds = validation.poiIds
                    geoPage.poiGroupsIds = validation.poiGroupIds

                    // Null bounds leave the page's areas as GeoPage set them.
                    validation.latLngBounds?.let {
                        geoPage.areas = it
                    }
                }
                page = geoPage
            }
            "id_scan" -> {
                page = IdScanPage(this, question)
            }
            "vehicle_damage" -> {
                // A missing vehicle type falls back to CAR.
                val vehicle = vehicleType ?: VehicleType.CAR
                page = VehicleDamagePage(this, question, vehicle)
            }
            "send_to_contact" -> {
                // The phone and contact list are passed through as given, even when null.
                page = SendToContactPage(this, question, externalPhone, externalJobContactList)
            }
        }

        // Required and index come from the definition, except that a checkbox with no options
        // stays not required; they are skipped when the type was unknown.
        page?.setRequired(question.required && !(question.type == "checkbox" && question.questionOptions.isNullOrEmpty()))
                ?.withIndex(question.index)

        // Nested sub-question pages are built with the same flag, so each one looks up its own
        // question id.
        if (addResponse) {
            addResponseToPage(page, question)
        }

        return page
    }

    private fun addResponseToPage(page: Page?, question: QuestionDef) {
        // Questions with no saved entry are left untouched, and a null page from an unknown type
        // is skipped by the safe calls.
        val response = responses.get(question.id)
        response?.let {
            page?.setResponse(it.responseDisplay, it.response)
            page?.addTime(it.duration)
        }
    }

    override fun onNewRootPageList(): PageList {


        // Only the top-level questions are passed here; nested ones are reached through the
        // checkbox and picker cases.
        return generatePageList(survey.questions)
    }
}
