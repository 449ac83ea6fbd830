/*
 * Shows a question's text above a five-star rating bar that moves in whole-star steps. The bar is
 * preloaded from the stored response, and each change the user makes is recorded through
 * setResponse as an integer string.
 */
package info.obvobex.formslib.wizard.ui

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef
import kotlin.math.roundToInt

class RatingFragment : BaseFragment() {

    override fun getItemViewId(): Int {
        return R.layout.fragment_page_rating
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val titleView = view.findViewById(android.R.id.title) as TextView
        titleView.text = question.text ?: ""
        titleView.movementMethod = ScrollingMovementMethod()

        val responseText = responseValue
        if (responseText != null) {
            // The stored response must parse as a float; for example, "4" gives 4.0 stars.
            requireView().findViewById<RatingBar>(R.id.ratingBar).rating = responseText.toFloat()
        }
        requireView().findViewById<RatingBar>(R.id.ratingBar).numStars = 5
        // With a step of 1.0 the user can pick only whole stars, so the rounding below turns, for
        // example, 4.0 into 4.
        requireView().findViewById<RatingBar>(R.id.ratingBar).stepSize = 1.0f

        // Only changes made by the user are recorded; changes made in code, such as the preload
        // above, are skipped by the fromUser check.
        requireView().findViewById<RatingBar>(R.id.ratingBar).setOnRatingBarChangeListener { _, rating, fromUser ->
            if (fromUser) {
                Log.d("RATING", "Rounded to int: ${rating.roundToInt()}")
                // this is the model value we record
                setResponse(rating.roundToInt().toString())
            }
        }
    }

    companion object {
        fun create(key: String): RatingFragment {
            return BaseFragment.withKey(RatingFragment(), key)
        }

        fun create(question: QuestionDef): RatingFragment {
            return BaseFragment.forQuestion(RatingFragment(), question)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
