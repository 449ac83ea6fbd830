package info.obvobex.formslib.wizard.ui

import android.os.Bundle
import android.os.Handler
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef
import timber.log.Timber

class ScaleFragment : BaseFragment() {
    override fun getItemViewId() = R.layout.fragment_page_scale

    /**
     * Handler bound to the looper of the creating thread.
     */
    private var handler: Handler = Handler()

    /**
     * Data to be sent when dataChanged operation executed.
     */
    private var dataToSend: String? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val title = view.findViewById<TextView>(android.R.id.title)
        title.text = question.text.orEmpty()
        title.movementMethod = ScrollingMovementMethod()

        // react to the selection change
        val radioGroup = view.findViewById<RadioGroup>(R.id.scale)
        // Each checked button's label text is stored as the response, so the labels themselves are
        // the saved values.
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            val result = group.findViewById<RadioButton>(checkedId).text.toString()
            Timber.i("result: $result")
            setResponse(result)
        }

        // set up scale min and max labels
        view.findViewById<TextView>(R.id.scale_label_min).text = question.config?.scaleLabels?.min.orEmpty()
        // Absent config or labels leave both scale ends blank instead of failing.
        view.findViewById<TextView>(R.id.scale_label_max).text = question.config?.scaleLabels?.max.orEmpty()

    }




    /**
     * Posts dataToSend through handler, where absent data is sent as an empty response; it is
     * internal so other classes in the module can post or remove it.
     */
    internal var dataChangedRunnable: Runnable = Runnable {
        // when DataChangedRunnable fired, the data set in the fragment.
        setResponse(dataToSend.orEmpty())
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Factory method for per-screen fragments. Creates new screen for the given question.
         */
        fun create(question: QuestionDef): ScaleFragment = ScaleFragment().forQuestion(question)
    }
}
