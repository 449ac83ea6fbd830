/*
 * Shows a dialog form that either adds a job item or edits the one at a given index in the
 * activity-scoped NewJobViewModel. newInstance packs the index and an optional prefill description
 * and unit price into the fragment arguments. onViewCreated reads them back, fills the fields from
 * the stored item and the prefills, and wires the toolbar and the save button. Saving builds an
 * Item from the five fields and calls updateItem when an index was given, otherwise addItem. The
 * remove action deletes by index, and every path ends in dismiss.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider

import info.obvobex.lib.jobs.NewJobViewModel
import info.obvobex.lib.jobs.R
import info.obvobex.lib.jobs.getCurrencySymbol
import info.obvobex.lib.jobs.models.Item

import java.math.BigDecimal

// Diálogo para crear o editar ítems
class NewItemFragment : DialogFragment() {
    /**
     * Index of the edited item in newJobViewModel.items, where null means a new item. It is only
     * set from arguments in onViewCreated.
     */
    private var itemIndex: Int? = null
    /**
     * Scoped to the activity, so this dialog shares the view model of the screen that opened it.
     * It is lazy, so requireActivity runs only on first use, after attachment.
     */
    private val newJobViewModel: NewJobViewModel by lazy { ViewModelProvider(requireActivity())[NewJobViewModel::class.java] }

    // Símbolo de moneda que se muestra en la etiqueta del precio unitario
    private var currencySymbol: String = "$"

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // If the dialog or its window is null, the safe calls skip this and the animation style is
        // simply not applied.
        dialog?.window?.attributes?.windowAnimations = R.style.FullScreenDialogStyle
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.DialogStyle)
        // Read once here and used by onViewCreated to format the unit price label.
        currencySymbol = requireActivity().getCurrencySymbol()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.jobs_lib_item_new, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            dismiss()
        }
        view.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).inflateMenu(R.menu.item_new_menu)
        view.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.action_remove -> {
                    // Without an index the item was never stored, so remove just closes the
                    // dialog.
                    if (itemIndex != null) {
                        newJobViewModel.deleteItem(itemIndex!!)
                    }
                    dismiss()
                    return@setOnMenuItemClickListener true
                }
            }
            // Any other menu id is reported as not handled.
            false
        }
        val fragment = this
        val quantityTextLayout: EditText = view.findViewById(R.id.item_quantity)
        val volumeTextLayout: EditText = view.findViewById(R.id.item_volume)
        val weightTextLayout: EditText = view.findViewById(R.id.item_weight)
        val unitPriceLabelTextView: TextView = view.findViewById(R.id.item_unit_price_label)
        val unitPriceTextLayout: EditText = view.findViewById(R.id.item_unit_price)
        val button: Button = view.findViewById(R.id.item_save_button)
        val descriptionTextLayout: EditText = view.findViewById(R.id.item_description)

        // Leer argumentos recibidos: índice del ítem, descripción y precio unitario precargados
        this.itemIndex = arguments?.getInt(ARG_ITEM_INDEX, -1)?.takeIf { it >= 0 }
        // An empty prefill description counts as absent, so the stored description is used
        // instead.
        val prefillDescription = arguments?.getString(ARG_DESCRIPTION)?.takeIf { it.isNotEmpty() }
        // A missing, empty or non-numeric price string ends as null.
        val prefillUnitPrice = arguments?.getString(ARG_UNIT_PRICE)
            ?.takeIf { it.isNotEmpty() }?.toBigDecimalOrNull()

        // Actualizar etiqueta del campo precio unitario con el símbolo de moneda correspondiente
        unitPriceLabelTextView.text = getString(R.string.item_unit_price_label, currencySymbol)

        // Precargar formulario con los valores prefill (o con valores del ítem existente al editar)
        val itemIndex = this.itemIndex
        if (itemIndex != null) {
            // If items has no value yet, the fields stay empty.
            newJobViewModel.items.value?.get(itemIndex)?.let { item ->
                quantityTextLayout.setText(item.quantity?.toString() ?: "")
                descriptionTextLayout.setText(prefillDescription ?: item.description)
                volumeTextLayout.setText(item.volume?.toString() ?: "")
                weightTextLayout.setText(item.weight?.toString() ?: "")
                // The prefill price wins over the stored one, e.g. stored 12.50 with prefill 9
                // shows 9.
                unitPriceTextLayout.setText((prefillUnitPrice ?: item.unitPrice)?.toPlainString() ?: "")
            }
        }
        // These run outside the index branch so prefills also fill a new item. When editing, they
        // repeat the choice already made above.
        prefillDescription?.let { descriptionTextLayout.setText(it) }
        prefillUnitPrice?.let { unitPriceTextLayout.setText(it.toPlainString() ?: "") }

        button.setOnClickListener {
            // Blank or non-numeric number fields become null, e.g. "abc" in weight stores a null
            // weight. The description is kept as typed, even if empty.
            val newItem = Item(
                quantityTextLayout.text.toString().toBigDecimalOrNull(),
                descriptionTextLayout.text.toString(),
                volumeTextLayout.text.toString().toBigDecimalOrNull(),
                weightTextLayout.text.toString()
                    .toBigDecimalOrNull(),
                unitPriceTextLayout.text.toString()
                    .toBigDecimalOrNull(),
            )
            // Decides between update and add on the index read from arguments.
            if (this.itemIndex != null) {
                newJobViewModel.updateItem(this.itemIndex!!, newItem)
            } else {
                newJobViewModel.addItem(newItem)
            }
            // Dismisses after every save, whether or not the numbers parsed.
            fragment.dismiss()
        }
    }

    companion object {
        /**
         * These keys link newInstance to onViewCreated, so both sides must use the same strings.
         */
        private const val ARG_ITEM_INDEX = "item_index"
        private const val ARG_DESCRIPTION = "description"
        private const val ARG_UNIT_PRICE = "unit_price"

        const val TAG = "NewItemFragment"

        /**
         * Null parameters are not put at all, so onViewCreated falls back to the -1 default index
         * or null strings. A negative index passed here is stored but later treated as absent by
         * the >= 0 check.
         */
        fun newInstance(
            itemIndex: Int? = null,
            description: String? = null,
            unitPrice: BigDecimal? = null
        ): NewItemFragment {
            val fragment = NewItemFragment()
            val args = Bundle()
            // Empaquetar valores no nulos como argumentos del fragment
            itemIndex?.let { args.putInt(ARG_ITEM_INDEX, it) }
            description?.let { args.putString(ARG_DESCRIPTION, it) }
            // The price travels as a plain string so its scale survives, e.g. 2.50 arrives as
            // "2.50" and parses back to 2.50.
            unitPrice?.let { args.putString(ARG_UNIT_PRICE, it.toPlainString()) }
            fragment.arguments = args
            return fragment
        }
    }
}
