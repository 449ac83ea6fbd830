/*
 * Shows one fragment page per form question in a ViewPager2, picking the fragment class from each
 * question's type string. A caller hands the full question list to setQuestions, which diffs it
 * against the current list and sends the changes to the pager as granular updates. Item ids come
 * from each question's id, and containsItem checks the same list, so FragmentStateAdapter can tell
 * which saved fragments still belong to a question. The phone, vehicle type and contact list given
 * at construction are passed only to the fragments that use them.
 */
package info.obvobex.formslib.wizard

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DiffUtil
import androidx.viewpager2.adapter.FragmentStateAdapter

import info.obvobex.formslib.models.ExternalJobContact
import info.obvobex.formslib.models.ExternalPhone
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.ui.VehicleType
import info.obvobex.formslib.wizard.ui.DateFragment
import info.obvobex.formslib.wizard.ui.DateTimeFragment
import info.obvobex.formslib.wizard.ui.DescriptionFragment
import info.obvobex.formslib.wizard.ui.GeoFragment
import info.obvobex.formslib.wizard.ui.GridFragment
import info.obvobex.formslib.wizard.ui.IdScanFragment
import info.obvobex.formslib.wizard.ui.ImageFragment
import info.obvobex.formslib.wizard.ui.MoneyFragment
import info.obvobex.formslib.wizard.ui.MultipleChoiceFragment
import info.obvobex.formslib.wizard.ui.NumberFragment
import info.obvobex.formslib.wizard.ui.QRScanFragment
import info.obvobex.formslib.wizard.ui.RatingFragment
import info.obvobex.formslib.wizard.ui.ReviewFragment
import info.obvobex.formslib.wizard.ui.ScaleFragment
import info.obvobex.formslib.wizard.ui.SendToContactFragment
import info.obvobex.formslib.wizard.ui.SignatureV2Fragment
import info.obvobex.formslib.wizard.ui.SingleChoiceFragment
import info.obvobex.formslib.wizard.ui.SingleTextFieldFragment
import info.obvobex.formslib.wizard.ui.TimeFragment
import info.obvobex.formslib.wizard.ui.TimeOfDayFragment
import info.obvobex.formslib.wizard.ui.VehicleDamageFragment

/**
 * Question ids must be unique, since FragmentStateAdapter keys pages and their saved state by the
 * value from getItemId.
 */
class FormQuestionsAdapter(
    activity: AppCompatActivity,
    private val externalPhone: ExternalPhone?,
    private val vehicleType: VehicleType,
    private val externalJobContactList: ArrayList<ExternalJobContact>?
) : FragmentStateAdapter(activity) {

    /**
     * Starts empty, so the pager shows no pages until setQuestions runs.
     */
    private var questions: List<QuestionDef> = arrayListOf()

    fun setQuestions(newQuestions: List<QuestionDef>) {
        // The diff must use the old list, so it is computed before questions is replaced.
        val result = DiffUtil.calculateDiff(QuestionsDiffCallback(questions, newQuestions))
        // Copying means later edits to the caller's list cannot change what the pager or the next
        // diff sees.
        questions = newQuestions.toMutableList()
        // Updates are sent after the assignment, so getItemCount and createFragment already read
        // the new list when the pager reacts.
        result.dispatchUpdatesTo(this)
    }

    override fun getItemId(position: Int): Long {
        return questions[position].id.toLong()
    }

    override fun containsItem(itemId: Long): Boolean {
        // This must agree with getItemId, or FragmentStateAdapter may drop a kept page's fragment
        // or keep a removed one.
        return questions.any { it.id.toLong() == itemId }
    }

    override fun getItemCount(): Int {
        return questions.size
    }

    override fun createFragment(position: Int): Fragment {
        return generateFragment(questions[position])
    }

    /**
     * Matching is exact and case-sensitive, so "dateTime" and "datetime" both open
     * DateTimeFragment, while "DateTime" or any unlisted type falls through to a single text
     * field. ReviewFragment is the only page built without its question.
     */
    private fun generateFragment(question: QuestionDef): Fragment = when (question.type) {
        "number-2" -> NumberFragment.create(question)

        "description" -> DescriptionFragment.create(question)

        "vehicle_damage" -> VehicleDamageFragment.create(question, vehicleType)

        "picker" -> SingleChoiceFragment.create(question)

        "rating" -> RatingFragment.create(question)

        "review" -> ReviewFragment()

        "takepicture" -> ImageFragment.create(question)

        "send_to_contact" -> SendToContactFragment.create(question, externalPhone, externalJobContactList)

        "qr" -> QRScanFragment.create(question)

        "gps" -> GeoFragment.create(question)

        "date" -> DateFragment.create(question)

        "grid" -> GridFragment.create(question)

        "time" -> TimeFragment.create(question)

        "timeOfDay" -> TimeOfDayFragment.create(question)

        "money" -> MoneyFragment.create(question)

        "scale" -> ScaleFragment.create(question)

        "signature" -> SignatureV2Fragment.create(question)

        "checkbox" -> MultipleChoiceFragment.create(question)

        "id_scan" -> IdScanFragment.create(question)

        "dateTime" -> DateTimeFragment.create(question)

        // Both spellings of the date-time type are accepted
        "datetime"  -> DateTimeFragment.create(question)

        else -> SingleTextFieldFragment.create(question)
    }
}
