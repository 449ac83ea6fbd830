/*
 * Shows a searchable list of products in a RecyclerView with a skip button as the last row. When
 * there is nothing to show, it shows a message row above that button. setData replaces the full
 * list and clears any filter, and getFilter narrows the list by name or code. A click on a product
 * row reports that Product, and the skip button reports null. getItemViewType picks the row type
 * from the EMPTY, SKIP and PRODUCT constants.
 */
package info.obvobex.lib.jobs

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import info.obvobex.lib.jobs.models.Product
import java.util.Locale

class ProductAdapter(
    private val context: Context,
    private val currencySymbol: String,
    private val onItemClick: (item: Product?) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {
    private var products: List<Product> = emptyList()
    /**
     * Starts out the same as products. Filtering and setData replace it.
     */
    private var filteredProducts: List<Product> = products

    class ProductViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val productCodeName: TextView = itemView.findViewById(R.id.product_code_name)
        val productPrice: TextView = itemView.findViewById(R.id.product_price)
        val productCategory: TextView = itemView.findViewById(R.id.product_category)
    }

    class TextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val text: TextView = itemView.findViewById(R.id.text)
    }

    class ButtonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val button: Button = itemView.findViewById(R.id.button)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            EMPTY -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.jobs_lib_item_search_empty, parent, false)
                TextViewHolder(view)
            }

            PRODUCT -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.jobs_lib_item_search_product, parent, false)
                ProductViewHolder(view)
            }

            else -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.jobs_lib_item_search_skip, parent, false)
                ButtonViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ProductViewHolder) {
            val item = filteredProducts[position]
            holder.productCodeName.text = ("${item.name} ${item.code}")
            // The text is "1x ", then currencySymbol, then the string form of price.
            holder.productPrice.text = "1x $currencySymbol${item.price}"
            holder.productCategory.text = item.categoryName
            holder.itemView.setOnClickListener { onItemClick(item) }
        } else if (holder is TextViewHolder) {
            // The message tells apart a list with no data from a search with no matches.
            holder.text.text =
                context.getString(if (products.isEmpty()) R.string.no_items else R.string.no_search_results)
        } else if (holder is ButtonViewHolder) {
            holder.button.setOnClickListener {
                // Null tells the caller that the user skipped choosing a product.
                onItemClick(null)
            }
        }
    }

    override fun getItemCount(): Int {
        // EMPTY case
        if (products.isEmpty() || filteredProducts.isEmpty()) {
            // Two rows: the message and the skip button.
            return 2
        }

        // The product rows plus the skip button. For example, 3 filtered products give 4 rows:
        // positions 0 to 2 are products and position 3 is the skip button.
        return filteredProducts.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        // EMPTY case
        if (products.isEmpty() || filteredProducts.isEmpty()) {
            // Position 0 is the message, and position 1 is the skip button.
            return if (position == 0) EMPTY else SKIP
        } else {
            // Non-EMPTY case
            return if (position < filteredProducts.size) PRODUCT else SKIP
        }
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                // The constraint is lowercased with Locale.ROOT and trimmed. A null or blank
                // constraint keeps the full list.
                val filterString =
                    constraint?.toString()?.lowercase(Locale.ROOT)?.trim() ?: ""
                val filteredList = if (filterString.isEmpty()) {
                    products
                } else {
                    // A case-insensitive substring match on name or code. A null name or code
                    // never matches.
                    products.filter {
                        it.name?.lowercase(Locale.ROOT)
                            ?.contains(filterString) == true || it.code?.lowercase(
                            Locale.ROOT
                        )?.contains(filterString) == true
                    }
                }

                return FilterResults().apply {
                    values = filteredList
                    count = filteredList.size
                }
            }

            override fun publishResults(
                constraint: CharSequence?,
                results: FilterResults?
            ) {
                // performFiltering always puts a List into values. The whole list is redrawn.
                filteredProducts = results?.values as List<Product>
                notifyDataSetChanged()
            }
        }
    }

    fun setData(products: List<Product>?) {
        this.products = products ?: listOf()
        // This discards any active filter query until the filter runs again.
        this.filteredProducts = products ?: listOf()
        this.notifyDataSetChanged()
    }

    companion object {
        /**
         * View type ids that getItemViewType returns and onCreateViewHolder switches on.
         */
        const val EMPTY = 0
        const val SKIP = 1
        const val PRODUCT = 2
    }
}
