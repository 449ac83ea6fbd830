/*
 * Shows a RecyclerView list with a select-all header row at position 0, followed by one checkable
 * row per contact. Checkbox changes are written straight into the CheckableContact objects given
 * to setData. After each change, the adapter passes the contacts that are now checked to
 * onItemCheckedListener. The header toggle sets every item to its state and rebinds all rows.
 */
package info.obvobex.startrackwebservices.message

import android.content.res.ColorStateList
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import info.obvobex.startrackwebservices.R

class ContactsAdapter : RecyclerView.Adapter<ContactsAdapter.HeaderViewHolder>() {

	/**
	 * The row checkboxes change these objects in place, so the caller's list also shows the
	 * current selection.
	 */
	private var checkableData: List<CheckableContact> = emptyList()
	private val headerPosition = 0
	var onItemCheckedListener: (List<Contact>) -> Unit = {}
	/**
	 * Only the header toggle changes this; checking single rows leaves it unchanged.
	 */
	private var allChecked = false

	fun setData(data: List<CheckableContact>) {
		checkableData = data
		notifyDataSetChanged()
	}

	fun getCheckedData() = checkableData.filter { it.isChecked }.map { it.contact }

	// The header uses headerPosition as its view type; every contact row uses headerPosition + 1
	override fun getItemViewType(position: Int): Int {
		return if (position == headerPosition) headerPosition else headerPosition + 1
	}

	/**
	 * The second parameter gets the view type from getItemViewType, so comparing it with
	 * headerPosition picks the header layout and holder.
	 */
	override fun onCreateViewHolder(parent: ViewGroup, position: Int): HeaderViewHolder {
		val itemView = LayoutInflater.from(parent.context)
				.inflate(if (position == headerPosition) R.layout.item_contact_header else R.layout.item_contact, parent, false)

		return if (position == headerPosition)
			HeaderViewHolder(itemView) { newCheckState ->
				checkableData.forEach { it.isChecked = newCheckState }
				allChecked = newCheckState
				notifyDataSetChanged()
				onItemCheckedListener.invoke(getCheckedData())
			}
		else
			ViewHolder(itemView) { onItemCheckedListener.invoke(getCheckedData()) }
	}

	/**
	 * One extra row for the header, so an empty list still shows one item.
	 */
	override fun getItemCount() = checkableData.size + 1

	override fun onBindViewHolder(viewHolder: HeaderViewHolder, position: Int) {
		if (position == headerPosition)
			// The header has no contact of its own, so a placeholder carries the select-all state
			// to the checkbox.
			viewHolder.bind(CheckableContact(Contact(), allChecked))
		else
			viewHolder.bind(checkableData[position - 1])
	}

	open class HeaderViewHolder(itemView: View, val onItemChecked: (Boolean) -> Unit) : RecyclerView.ViewHolder(itemView) {
		open fun bind(contact: CheckableContact) {
			// Each bind replaces the previous listener, so a recycled view reports changes to the
			// contact it now shows.
			itemView.findViewById<CheckBox>(R.id.contact_check).setOnCheckedChangeListener { _, isChecked ->
				contact.isChecked = isChecked
				Log.v("ContactsAdapter.VH", "Item check updated $contact")
				onItemChecked.invoke(isChecked)
			}
			itemView.findViewById<CheckBox>(R.id.contact_check).isChecked = contact.isChecked
		}
	}

	/**
	 * The row callback ignores the Boolean and sends the whole checked list.
	 */
	class ViewHolder(itemView: View, onItemChecked: (Boolean) -> Unit) : HeaderViewHolder(itemView, onItemChecked) {
		override fun bind(contact: CheckableContact) {
			super.bind(contact)
			itemView.findViewById<TextView>(R.id.contact_name).text = contact.contact.name
			itemView.findViewById<TextView>(R.id.contact_phone).text = contact.contact.phoneNumber
			// Groups get the tag icon and single contacts get the phone icon.
			itemView.findViewById<ImageView>(R.id.contact_icon).setImageResource(if (contact.contact.isGroup) R.drawable.ic_local_offer_black_24dp else R.drawable.ic_phone_android_black_24dp)
			itemView.findViewById<ImageView>(R.id.contact_icon).imageTintList = ColorStateList.valueOf(contact.contact.color)
		}
	}
}
