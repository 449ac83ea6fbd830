package info.obvobex.formslib.wizard.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import info.obvobex.formslib.R
import info.obvobex.formslib.wizard.QuestionAndResponse
import info.obvobex.formslib.wizard.model.ModelCallbacks
import info.obvobex.formslib.wizard.model.Page
import info.obvobex.formslib.wizard.model.ReviewItem

/**
 * Displays the review screen showing all questions and their responses.
 */
class ReviewFragment : Fragment(), ModelCallbacks {
    /**
     * The [android.app.Activity] must implement this interface in order to receive event callbacks
     * from this fragment.
     */
    interface Callbacks {
        /**
         * Provides the activity with a LiveData interface to subscribe for the updated responses.
         */
        fun getResponsesLiveData(): LiveData<List<QuestionAndResponse>>

        /**
         * Triggered when a question is selected for editing in the review screen
         *
         * @param questionId ID of the question to edit
         */
        fun onEditScreenAfterReview(questionId: Int)
    }

    private lateinit var mCallbacks: Callbacks

    private lateinit var mReviewAdapter: ReviewAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        init()
        // The adapter is built here, before the view exists, so onViewCreated can attach it;
        // init() must run first because the click lambda reads mCallbacks.
        mReviewAdapter = ReviewAdapter(requireContext()) { mCallbacks.onEditScreenAfterReview(it.questionId) }
        return inflater.inflate(R.layout.fragment_review_page, container, false)
    }

    private fun init() {
        // A fragment not yet attached has no activity; this is reported with the same
        // ClassCastException as a host lacking Callbacks.
        val activity = activity ?: throw ClassCastException("Activity must implement fragment's ReviewFragment callbacks")
        mCallbacks = when (activity) {
            is Callbacks -> activity
            else -> throw ClassCastException("Activity must implement fragment's ReviewFragment callbacks")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = view.findViewById<RecyclerView>(android.R.id.list)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        recyclerView.adapter = mReviewAdapter

        setUpListeners()
    }

    private fun setUpListeners() {
        // Observing with viewLifecycleOwner rather than the fragment stops updates when the view
        // is destroyed, so setItems never runs against a dead RecyclerView, and a recreated view
        // subscribes afresh.
        mCallbacks.getResponsesLiveData().observe(viewLifecycleOwner, Observer { list ->
            val items = list.map {
                // Missing question text becomes an empty string so every ReviewItem carries
                // non-null text.
                ReviewItem(
                    it.question.id,
                    it.question.index,
                    it.question.text.orEmpty(),
                    it.response.responseDisplay,
                    it.question.type
                )
            }
            mReviewAdapter.setItems(items)
        })
    }

    /**
     * Model changes need no handling here; the review list is refreshed only through the responses
     * LiveData.
     */
    override fun onPageDataChanged(page: Page?) {}

    /**
     * A tree change is handled the same way as a page data change, with no specific page.
     */
    override fun onPageTreeChanged() {
        onPageDataChanged(null)
    }

    enum class ViewType {
        TEXT, IMAGE, SIGNATURE, RATING, VEHICLE_DAMAGE
    }
}
