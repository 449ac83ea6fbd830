/*
 * Shows a full-screen dialog that lists job items with one totals row at the end. It has two
 * modes: a read-only mode that gets its items from the arguments bundle, and an editable mode that
 * gets them from the activity-scoped NewJobViewModel. The companion factories store the mode flag
 * in the arguments, and onCreate reads the currency symbol before onViewCreated builds the adapter
 * with it. In editable mode the toolbar menu opens a product search dialog, and each row's edit
 * icon opens NewItemFragment with that row's position. JobItemsAdapter recomputes its totals
 * whenever setData is called.
 */
package info.obvobex.lib.jobs

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import info.obvobex.lib.auth.AuthApiClient
import info.obvobex.lib.auth.StsaPrefs
import info.obvobex.lib.jobs.models.Item
import unnamed.NewItemFragment
import java.math.BigDecimal

class JobItemsDialogFragment : DialogFragment() {

    companion object {
        const val TAG = "JobItemsDialogFragment"
        private const val ARG_IS_EDITABLE = "is_editable"
        private const val ARG_SELECTED_FORMS = "selected_forms"

        /**
         * Read-only mode; the list is copied into an ArrayList because the bundle stores
         * parcelables only as an ArrayList.
         */
        fun newInstance(items: List<Item>): JobItemsDialogFragment {
            val fragment = JobItemsDialogFragment()
            val args = Bundle().apply {
                putParcelableArrayList(ARG_SELECTED_FORMS, ArrayList(items))
                putBoolean(ARG_IS_EDITABLE, false)
            }
            fragment.arguments = args
            return fragment
        }

        /**
         * Editable mode puts only the flag in the bundle; onViewCreated takes the rows from the
         * view model instead.
         */
        fun newEditableInstance(items: List<Item>): JobItemsDialogFragment {
            val fragment = JobItemsDialogFragment()
            val args = Bundle().apply {
                putBoolean(ARG_IS_EDITABLE, true)
            }
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * onCreate replaces this value before the view and adapter exist, so the adapter never sees
     * this default.
     */
    private var currencySymbol: String = "$"

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs once the dialog exists, so the window can take the animation style.
        dialog?.window?.attributes?.windowAnimations = R.style.FullScreenDialogStyle
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.DialogStyle)
        currencySymbol = requireActivity().getCurrencySymbol()
    }

    override fun onStart() {
        super.onStart()
        // Setting MATCH_PARENT on both sides in onStart makes the dialog window fill the screen.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.jobs_lib_items, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            dismiss()
        }

        // If there are no arguments, the dialog falls back to read-only.
        val isEditable = arguments?.getBoolean(ARG_IS_EDITABLE) ?: false
        // The callback gets the adapter position of the tapped row. The editor is shown on the
        // activity's fragment manager, not as a child of this dialog.
        val adapter = JobItemsAdapter(currencySymbol) { position ->
            NewItemFragment.newInstance(position).show(
                requireActivity().supportFragmentManager.beginTransaction(),
                "NewItemFragment"
            )
        }

        if (isEditable) {
            requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.items_menu)
            requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.action_add -> {
                        JobItemSearchProductDialogFragment.newInstance().show(
                            requireActivity().supportFragmentManager.beginTransaction(),
                            "JobItemSearchProductDialogFragment"
                        )
                        true
                    }
                    else -> false
                }
            }

            // Scoping to the activity returns the same view model instance to every fragment of
            // that activity that asks for it.
            val jobViewModel = ViewModelProvider(requireActivity())[NewJobViewModel::class.java]
            // This is set before the adapter is attached to the RecyclerView, so the first bind
            // already sees the flag.
            adapter.setIsEditable(isEditable)
            // Each change replaces all rows and recomputes the totals; a null list shows as empty.
            jobViewModel.items.observe(this) { items ->
                adapter.setData(items ?: emptyList())
            }
        } else {
            // This key has the same value as ARG_SELECTED_FORMS, which newInstance fills.
            adapter.setData(arguments?.getParcelableArrayList("selected_forms") ?: emptyList())
            adapter.setIsEditable(isEditable)
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(requireContext())
            this.adapter = adapter
        }
    }

    class JobItemsAdapter(
        private val currencySymbol: String,
        private val onEdit: (position: Int) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Positions 0 until items.size map to these items; position items.size is the summary row.
         */
        private var items: List<Item> = emptyList()
        private var totalItemCount: BigDecimal = BigDecimal.ZERO
        private var totalAmount: BigDecimal = BigDecimal.ZERO
        private var isEditable = false
        private val VIEW_TYPE_ITEM = 0
        private val VIEW_TYPE_SUMMARY = 1

        fun setData(newItems: List<Item>) {
            items = newItems
            // Null quantities count as zero. For example, quantities 2 and null with unit prices
            // 3.50 and 1.00 give a count of 2 and an amount of 7.00.
            totalItemCount = newItems.fold(BigDecimal.valueOf(0)) { acc, item ->
                acc + (item.quantity ?: BigDecimal.ZERO)
            }
            totalAmount = newItems.fold(BigDecimal.ZERO) { acc, item ->
                acc + (item.quantity?.multiply(item.unitPrice ?: BigDecimal.ZERO) ?: BigDecimal.ZERO)
            }
            notifyDataSetChanged()
        }

        override fun getItemViewType(position: Int): Int {
            // getItemCount is items.size + 1, so only the last position gets the summary layout.
            return if (position == items.size) VIEW_TYPE_SUMMARY else VIEW_TYPE_ITEM
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == VIEW_TYPE_ITEM) {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.jobs_lib_item, parent, false)
                ItemViewHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.jobs_lib_item_summary, parent, false)
                SummaryViewHolder(view)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ItemViewHolder) {
                val item = items[position]
                holder.quantity.text = item.quantity?.toString() ?: "-"
                holder.name.text = item.description
                holder.weight.text = item.weight?.let { "$it kg" } ?: "-"
                holder.unitPrice.text = item.unitPrice?.let { "1x $currencySymbol$it" } ?: "-"
                // The row total needs both quantity and unit price, otherwise it shows "-". The
                // summary treats the missing value as zero instead.
                val totalPrice = item.quantity?.let { item.unitPrice?.times(it) }
                holder.totalPrice.text = totalPrice?.let { "$currencySymbol$it" } ?: "-"
                holder.edit.visibility = if (isEditable) View.VISIBLE else View.GONE
                // The listener is set again on every bind, so a recycled view reports the position
                // it now shows.
                holder.edit.setOnClickListener {
                    onEdit(position)
                }
            } else if (holder is SummaryViewHolder) {
                holder.itemCount.text = "$totalItemCount artículos"
                holder.totalAmount.text = "Total $currencySymbol$totalAmount"
            }
        }

        /**
         * The extra row is the summary, so an empty list still shows one row with zero totals.
         */
        override fun getItemCount(): Int = items.size + 1

        fun setIsEditable(isEditable: Boolean) {
            this.isEditable = isEditable
        }

        class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val quantity: TextView = view.findViewById(R.id.job_item_quantity)
            val name: TextView = view.findViewById(R.id.job_item_name)
            val weight: TextView = view.findViewById(R.id.job_item_weight)
            val unitPrice: TextView = view.findViewById(R.id.job_item_unit_price)
            val totalPrice: TextView = view.findViewById(R.id.job_item_total_price)
            val edit: ImageView = view.findViewById(R.id.job_item_edit)
        }

        class SummaryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val itemCount: TextView = view.findViewById(R.id.job_item_summary_count)
            val totalAmount: TextView = view.findViewById(R.id.job_item_summary_total_price)
        }
    }
}

fun Activity.getCurrencySymbol(): String {
    // Uses the application's prefs when the application is an AuthApiClient; otherwise it reads
    // from a newly created StsaPrefs.
    return ((application as? AuthApiClient)?.stsaPrefs ?: StsaPrefs()).currencySymbol
}
