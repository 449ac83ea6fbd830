/*
 * A full-screen dialog lets the user tick forms from the stored form summaries and hands the
 * ticked ones to the context it is attached to. At creation it reads the summaries on an IO thread
 * and either fills the adapter or shows an empty-result message. Pull-to-refresh fetches forms
 * from the server, stores them if the response succeeds, and reloads the list. The adapter holds
 * the shown list sorted by title and a separate map of checked server IDs that reloads leave
 * intact. The OK menu item reports the checked forms and dismisses; onDestroy cancels both
 * coroutine scopes.
 */
package info.obvobex.lib.jobs

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.collection.LongSparseArray
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import info.obvobex.formslib.models.FormSummaryDAO
import info.obvobex.formslib.repository.FormsModule

import kotlinx.android.synthetic.main.jobs_lib_fragment_select_forms.view.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SelectFormsDialogFragment: DialogFragment() {

    companion object {
        const val TAG = "SelectFormsDialogFragmentTag"
    }

    private var listener: FormsSelectedListener? = null
    /**
     * Created with the fragment, so checks seeded through setSelectedForms before the view exists
     * are kept.
     */
    private val adapter = SelectFormsAdapter()

    /**
     * Held separately so onDestroy can cancel the initial load started in onCreate.
     */
    private val loadFormsTask = Job()
    private val loadFormsScope = CoroutineScope(Dispatchers.Main + loadFormsTask)
    private val networkFormsScope = MainScope()

    /**
     * Assigned in initModules, which runs from onCreateView; any repository call must come after
     * that.
     */
    lateinit var formsModule: FormsModule

    private fun initModules() {
        // The application object, not the activity, must implement FormsModule, otherwise creating
        // the view throws.
        val application = requireContext().applicationContext

        if (application is FormsModule) {
            formsModule = application
        } else {
            throw IllegalArgumentException("Must implement ${FormsModule::class.simpleName} in your application class")
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        dialog?.window?.attributes?.windowAnimations = R.style.FullScreenDialogStyle
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Style 0 is DialogFragment.STYLE_NORMAL, so only the theme changes.
        setStyle(0, R.style.DialogStyle)

        loadForms()
    }

    /**
     * The query runs on Dispatchers.IO and the result is applied on Main, where view updates are
     * allowed.
     */
    private fun loadForms() {
        loadFormsScope.launch {
            val summaries = withContext(Dispatchers.IO) {
                formsModule.formsRepository.retrieveSimplifiedFormsSummary()
            }

            // An empty result hides the list and shows the error text; otherwise the reverse, then
            // the adapter is filled.
            if (summaries.isEmpty()) {
                view!!.recyclerView.visibility = View.GONE
                view!!.txtResultsError.visibility = View.VISIBLE
            } else {
                view!!.recyclerView.visibility = View.VISIBLE
                view!!.txtResultsError.visibility = View.GONE
                adapter.setData(summaries)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Done in onStart because the dialog's window is set up by then; both dimensions fill the
        // screen.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        initModules()
        return inflater.inflate(R.layout.jobs_lib_fragment_select_forms, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        requireView().toolbar.setNavigationOnClickListener {
            dismiss()
        }

        requireView().toolbar.inflateMenu(R.menu.select_forms_menu)
        // Only action_ok is consumed (true); other items return false and are left to default
        // handling.
        requireView().toolbar.setOnMenuItemClickListener {
            if (it.itemId == R.id.action_ok) {
                listener?.onFormsSelected(adapter.getData())
                dismiss()
                return@setOnMenuItemClickListener true
            }
            return@setOnMenuItemClickListener false
        }

        requireView().recyclerView.layoutManager = LinearLayoutManager(requireContext())
        requireView().recyclerView.adapter = adapter

        requireView().swipeRefreshLayout.setColorSchemeColors(
            getColorAttribute(R.attr.colorAccent))
        // The refresh spinner is cleared by loadFormsFromNetwork once the reload finishes.
        requireView().swipeRefreshLayout.setOnRefreshListener {
            loadFormsFromNetwork()
        }
    }

    private fun getColorAttribute(resource: Int): Int {
        val typedValue = TypedValue()
        val a = requireContext().obtainStyledAttributes(
            typedValue.data, intArrayOf(resource))
        // Index 0 is the single requested attribute; 0 is returned if it does not resolve. The
        // array must be recycled afterwards.
        val color = a.getColor(0, 0)

        a.recycle()

        return color
    }

    private fun loadFormsFromNetwork() {
        networkFormsScope.launch {

            val summaries = withContext(Dispatchers.IO) {
                val repository = formsModule.formsRepository
                // Taken before the fetch and passed to updateForms as the update time.
                val now = System.currentTimeMillis()

                val serverResponse = repository.fetchForms()
                // On failure nothing is written, but the local summaries are still re-read so the
                // list stays consistent. A null data list is stored as empty.
                if (serverResponse.success) {
                    repository.updateForms(serverResponse.data.orEmpty(), now)
                }

                repository.retrieveSimplifiedFormsSummary()
            }

            adapter.setData(summaries)
            // Stops the spinner started by the swipe gesture.
            view!!.swipeRefreshLayout.isRefreshing = false
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement FormsSelectedListener; attaching to any other context throws.
        if (context !is FormsSelectedListener) {
            throw RuntimeException("$context must implement FormsSelectedListener")
        }

        listener = context
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onDestroy() {
        // Cancels both pending loads so they do not touch the view after the fragment is gone.
        loadFormsTask.cancel()
        networkFormsScope.cancel()
        super.onDestroy()
    }

    /**
     * Only adds checks; forms already checked stay checked.
     */
    fun setSelectedForms(selectedForms: ArrayList<FormSummaryDAO>) {
        adapter.setCheckedForms(selectedForms)
    }

    interface FormsSelectedListener {
        fun onFormsSelected(forms: List<FormSummaryDAO>)
    }

    class SelectFormsAdapter: RecyclerView.Adapter<ViewHolder>() {

        private val forms: ArrayList<FormSummaryDAO> = ArrayList()
        /**
         * Keyed by serverID. Unchecking stores false rather than removing the entry, so the map
         * only grows.
         */
        private val checkedForms: LongSparseArray<Boolean> = LongSparseArray()

        /**
         * Replaces the list sorted by title; checked state is kept, so checks survive a refresh.
         */
        fun setData(forms: List<FormSummaryDAO>) {
            this.forms.clear()
            this.forms.addAll(forms.sortedBy { it.title })
            notifyDataSetChanged()
        }

        /**
         * Resolves each true entry against the current list and drops IDs not in it, then sorts by
         * description. For example, checks {5: true, 9: false, 12: true} with forms 5 and 9 shown
         * give just form 5.
         */
        fun getData(): List<FormSummaryDAO> {
            val selectedForms = ArrayList<FormSummaryDAO?>()
            val formsById = forms.associateBy { it.serverID }

            for (i in 0 until checkedForms.size()) {
                val key = checkedForms.keyAt(i)
                val value = checkedForms.valueAt(i)

                if (value) {
                    selectedForms.add(formsById[key])
                }
            }

            return selectedForms.filterNotNull().sortedBy { it.description }
        }

        /**
         * Marks each form's serverID as true without clearing earlier entries.
         */
        fun setCheckedForms(forms: List<FormSummaryDAO>) {
            for (formSummary in forms) {
                checkedForms.put(formSummary.serverID, true)
            }
        }

        override fun getItemCount(): Int {
            return forms.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.jobs_lib_form_select_item_for_jobs, parent, false)

            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val form = forms[position]

            holder.txtName.text = form.title
            holder.txtId.text = "ID: ${form.serverID}"

            // A local var captured by the click listener below, so each bind starts from the
            // stored state and toggles from there.
            var checked = checkedForms[form.serverID] ?: false
            if (checked) {
                holder.imgCheck.setImageResource(R.drawable.ic_check_circle_blue_24dp)
            } else {
                holder.imgCheck.setImageResource(R.drawable.ic_circle_outline_24px)
            }

            // Replaced on every bind, so a recycled holder always toggles the form it currently
            // shows.
            holder.itemView.setOnClickListener {
                checked = !checked

                if (checked) {
                    holder.imgCheck.setImageResource(R.drawable.ic_check_circle_blue_24dp)
                    // Checking animates the icon from scale 0 to 1 over 300 ms with an overshoot;
                    // unchecking swaps the icon without animation.
                    holder.imgCheck.scaleX = 0f
                    holder.imgCheck.scaleY = 0f
                    holder.imgCheck.animate()
                        .scaleY(1f).scaleX(1f)
                        .setDuration(300)
                        .setInterpolator(OvershootInterpolator())
                        .start()
                } else {
                    holder.imgCheck.setImageResource(R.drawable.ic_circle_outline_24px)
                }

                // Written back so later binds and getData see the new state.
                checkedForms.put(form.serverID, checked)
            }
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtName: TextView = view.findViewById(R.id.txtFormName)
        val txtId: TextView = view.findViewById(R.id.txtFormId)
        val imgCheck: AppCompatImageView = view.findViewById(R.id.imgRemove)
    }

}
