/*
 * Full-screen product search dialog. When its view is created it loads active products off the
 * main thread, and the search box narrows the list through the adapter's filter. A tap opens
 * NewItemFragment filled from the chosen product, or blank when the product is null, and then
 * closes this dialog. Nothing loads if the Application is not a JobsModule.
 */
package info.obvobex.lib.jobs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.doOnTextChanged
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import info.obvobex.lib.jobs.repository.JobsModule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.NewItemFragment

/**
 * Picks a product of the catalogue for a new item; the item form opens with its name and price,
 * or empty when the user skips.
 */
class JobItemSearchProductDialogFragment : DialogFragment() {

    companion object {
        fun newInstance() = JobItemSearchProductDialogFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set before the dialog is built, which happens after onCreate.
        setStyle(STYLE_NORMAL, R.style.DialogStyle)
    }

    override fun onStart() {
        super.onStart()
        // Done in onStart because the dialog window exists by then; it makes the dialog fill the
        // screen.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.jobs_lib_item_search, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { dismiss() }
        // The item form is shown on the activity's fragment manager so it outlives this dialog,
        // which is dismissed right after; a null product leaves both description and price null.
        val adapter = ProductAdapter(requireContext(), requireActivity().getCurrencySymbol()) { product ->
            NewItemFragment.newInstance(description = product?.name, unitPrice = product?.price)
                .show(requireActivity().supportFragmentManager, NewItemFragment.TAG)
            dismiss()
        }
        view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(requireContext())
            this.adapter = adapter
        }
        // Each keystroke reruns the adapter's filter with the full text typed so far.
        view.findViewById<EditText>(R.id.item_search_edittext).doOnTextChanged { text, _, _, _ ->
            adapter.filter.filter(text)
        }
        val productsRepository = (requireActivity().application as? JobsModule)?.productsRepository ?: return
        lifecycleScope.launch {
            // The repository read runs on the IO dispatcher; the adapter update then resumes on
            // the main thread.
            val products = withContext(Dispatchers.IO) { productsRepository.getProductsAsList() }
            // Deactivated products are left out, so they cannot be picked.
            adapter.setData(products.filter { !it.deactivated })
        }
    }
}
