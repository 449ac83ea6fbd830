/*
 * Base for every wizard question page: a Bundle holds the display and value strings of the answer,
 * and time holds the milliseconds spent on the page. setResponse and resetData write the bundle
 * and then call notifyDataChanged, which subclasses extend to tell the callbacks. getJsonResponses
 * packs value, display, duration and question type into a one-element JSONArray that PageList
 * joins with the others. As a leaf of the page tree, a page finds only itself and flattens to just
 * itself.
 */
package info.obvobex.formslib.wizard.model

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import androidx.fragment.app.Fragment
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.models.QuestionResponse
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONException

abstract class Page(// TODO rename
    var mCallbacks: ModelCallbacks, val mQuestion: QuestionDef
) : PageTreeNode {
    protected var id: Int = mQuestion.id
    /**
     * Set by setParentKey; while null, the key is just the id.
     */
    private var mParentKey: String? = null
    var data = Bundle()
    protected var index: Int = 0
    open var mRequired: Boolean = false
    var title: String? = mQuestion.text
    var time: Long = 0

    /**
     * For example, id 7 gives "7" on its own and "others:7" under parent key "others".
     */
    val key: String
        get() = if (mParentKey != null) "$mParentKey:$id" else id.toString()

    /**
     * Only the stored value counts; a missing value reads as "", so the page is not complete.
     */
    open val isCompleted get() = !TextUtils.isEmpty(getResponseValue())

    @Throws(JSONException::class)
    open fun getJsonResponses(): JSONArray {
        val responseValue = getResponseValue()
        val responseDisplay = getResponseDisplay()
        val responseJson = QuestionResponse(id)
            .setResponseValue(responseValue).setResponseDisplay(responseDisplay)
            .setDuration(time).setType(mQuestion.type)
        return JSONArray().put(responseJson.toJsonObject())
    }

    fun isRequired(): Boolean {
        return mRequired
    }

    fun setParentKey(parentKey: String) {
        mParentKey = parentKey
    }

    override fun findByKey(key: String): Page? {
        Log.d("FINDBYKEY", "Page > $this > ${this.key} - key: $key")

        return if (this.key == key) this else null
    }

    override fun flattenCurrentPageSequence(dest: ArrayList<Page>) {
        dest.add(this)
    }

    abstract fun createFragment(): Fragment

    /**
     * Replaces the whole bundle rather than merging into it, then notifies listeners.
     */
    fun resetData(data: Bundle) {
        this.data = data
        notifyDataChanged()
    }

    open fun notifyDataChanged() {
        mCallbacks.onPageDataChanged(this)
    }

    fun withIndex(index: Int): Page {
        this.index = index
        return this
    }

    fun setRequired(required: Boolean): Page {
        mRequired = required
        return this
    }

    override fun toString(): String {
        return "{$id,$title}"
    }

    abstract fun clone(): Page

    /**
     * Adds to the running total; 125000 ms is logged as "02 min, 05 sec", the seconds being what
     * is left over after whole minutes.
     */
    fun addTime(time: Long) {
        this.time += time
        val secs = String.format(
            Locale.getDefault(), "%02d min, %02d sec",
            TimeUnit.MILLISECONDS.toMinutes(this.time),
            TimeUnit.MILLISECONDS.toSeconds(this.time) -
                    TimeUnit.MINUTES.toSeconds(
                        TimeUnit.MILLISECONDS.toMinutes(this.time)
                    )
        )

        Log.d("PAGETIME", "QuestionDef $id time: $secs")
    }

    /**
     * A null value falls back to display, so setResponse("Yes") stores "Yes" as both display and
     * value.
     */
    fun setResponse(display: String?, value: String? = null) {
        data.putString(RESPONSE_DISPLAY, display)
        data.putString(RESPONSE_VALUE, value ?: display)
        notifyDataChanged()
    }

    fun getResponseValue(): String = data.getString(RESPONSE_VALUE, "")

    fun getResponseDisplay(): String = data.getString(RESPONSE_DISPLAY, "")

    companion object {
        const val RESPONSE_DISPLAY = "response_display"
        const val RESPONSE_VALUE = "response_value"

        const val TIMER_KEY = "timer"
    }
}
