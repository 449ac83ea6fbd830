/*
 * Shows a list of picture URIs as rounded, orientation-corrected thumbnails, each with a remove
 * button that reports its position to an optional callback. setImages diffs the new URIs against
 * the adapter's own copy and dispatches only the changes. Binding loads each URI through Picasso.
 */
package info.obvobex.lib.pois.newpoi

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import info.obvobex.lib.pois.R
import info.obvobex.lib.pois.utils.ImageUtils

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation

import org.jetbrains.anko.dip
import org.jetbrains.anko.find

class PicturesAdapter(
    private val pictureClickListener: ((position: Int) -> Unit)? = null,
) : RecyclerView.Adapter<PicturesAdapter.PictureViewHolder>() {

    private val pictureUris = mutableListOf<String>()

    fun setImages(uris: List<String>) {
        val callback = object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = pictureUris.size

            override fun getNewListSize(): Int = uris.size

            // Items are compared by URI string alone, so identity and content equality are the
            // same test, and duplicate URIs count as the same item.
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                pictureUris[oldItemPosition] == uris[newItemPosition]

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                pictureUris[oldItemPosition] == uris[newItemPosition]
        }
        // The diff must be computed before the list is replaced, because the callback reads
        // pictureUris as the old list. Dispatching after the replacement keeps getItemCount
        // consistent with the notifications.
        val diff = DiffUtil.calculateDiff(callback)
        pictureUris.clear()
        pictureUris.addAll(uris)
        diff.dispatchUpdatesTo(this)
    }

    override fun getItemCount(): Int {
        return pictureUris.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PictureViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.selected_picture_item, parent, false)
        return PictureViewHolder(view)
    }

    override fun onBindViewHolder(holder: PictureViewHolder, position: Int) {
        val pictureUri = pictureUris[position]
        val radius = holder.itemView.context.dip(8)

        // The rotation read for this URI is applied so the thumbnail shows upright. dip(8)
        // converts 8dp to pixels for the corner radius.
        val rotation = ImageUtils.getOrientationFromUri(holder.itemView.context, pictureUri)

        Picasso.get()
            .load(pictureUri)
            .rotate(rotation)
            .fit()
            .centerCrop()
            .transform(RoundedCornersTransformation(radius, 0))
            .into(holder.image)

        holder.removeButton.setOnClickListener {
            // The position is read at click time so it stays correct after removals without a
            // rebind.
            val currentPosition = holder.adapterPosition
            // Clicks on a holder that no longer has an adapter position, such as during a removal
            // animation, are ignored.
            if (currentPosition != RecyclerView.NO_POSITION) pictureClickListener?.invoke(currentPosition)
        }
    }

    class PictureViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val image = view.find<ImageView>(R.id.image)
        val  removeButton = view.find<ImageView>(R.id.remove_button)
    }

}
