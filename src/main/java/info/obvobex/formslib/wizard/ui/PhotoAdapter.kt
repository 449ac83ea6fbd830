/*
 * Shows a grid of photos from a list of PhotoInfo, each loaded by uri with Picasso, rotated by the
 * orientation read for that uri, and drawn with rounded corners. setPhotos replaces the whole list
 * and lets DiffUtil compare it with the previous contents, so only changed cells are inserted,
 * moved, removed or rebound. A cell's remove button reports the photo and its current position to
 * the optional listener; the adapter removes nothing itself, so a removal shows only once a new
 * list is passed to setPhotos.
 */
package info.obvobex.formslib.wizard.ui

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import info.obvobex.formslib.R
import info.obvobex.formslib.utils.getOrientation

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation

import org.jetbrains.anko.dip

class PhotoAdapter(private val photoClickListener: PhotoClickListener? = null) :
    RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder>() {
    private val photoList: MutableList<PhotoInfo> = ArrayList()

    fun setPhotos(newPhotoList: List<PhotoInfo>) {
        // oldList is the same object as photoList, not a copy; the diff must be calculated before
        // the clear below, or the callback would see the new contents on both sides.
        val oldList = photoList
        // Photos are compared by their uri only
        val diffUtil = object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = oldList.size

            override fun getNewListSize(): Int = newPhotoList.size

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                oldList[oldItemPosition].uri == newPhotoList[newItemPosition].uri

            // Contents count as equal whenever uris match, so a photo whose other fields change
            // while its uri stays the same is not rebound.
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                areItemsTheSame(oldItemPosition, newItemPosition)
        }
        val diffResult = DiffUtil.calculateDiff(diffUtil)
        photoList.clear()
        photoList.addAll(newPhotoList)
        diffResult.dispatchUpdatesTo(this)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
        return PhotoViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.photo_grid_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
        // 8 dp converted to pixels for the screen density, e.g. 16 px at density 2.
        val radius = holder.itemView.context.dip(8)

        val photoUri = Uri.parse(photoList[position].uri)
        // The value from getOrientation is passed to Picasso's rotate, which takes degrees.
        val orientation =
            getOrientation(holder.itemView.context.contentResolver, photoUri)

        Picasso.get()
            .load(photoList[position].uri)
            .rotate(orientation.toFloat())
            .fit()
            .centerCrop()
            .transform(RoundedCornersTransformation(radius, 0))
            .into(holder.imageView)
        holder.removeButton.setOnClickListener {
            // The bound position goes stale once other items are removed
            val currentPosition = holder.adapterPosition
            // NO_POSITION means the holder is no longer bound to an item, for example while its
            // removal is animating, so the click is ignored.
            if (currentPosition != RecyclerView.NO_POSITION) {
                photoClickListener?.onRemoveClicked(photoList[currentPosition], currentPosition)
            }
        }
    }

    override fun getItemCount() = photoList.size

    class PhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView = itemView.findViewById<ImageView>(R.id.image)
        val removeButton = itemView.findViewById<ImageView>(R.id.remove_button)
    }
    interface PhotoClickListener {
        fun onRemoveClicked(photoInfo: PhotoInfo, position: Int)
    }
}
