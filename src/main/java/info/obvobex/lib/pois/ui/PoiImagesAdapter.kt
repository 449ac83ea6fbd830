/*
 * Shows PoiImage thumbnails, each loaded by Picasso from its uri. Images whose localId is 0 show a
 * delete button. A tap on it removes the image from the list, animates the removal and then
 * reports the image to imageRemovedListener. setData replaces the whole list.
 */
package info.obvobex.lib.pois.ui

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import info.obvobex.lib.pois.R
import info.obvobex.lib.pois.models.PoiImage

class PoiImagesAdapter(var images: MutableList<PoiImage> = mutableListOf(), var imageRemovedListener: (PoiImage) -> Unit = {}): RecyclerView.Adapter<ImageViewHolder>() {

    fun setData(images: Set<PoiImage>) {
        // Copied into a mutable list so removals never touch the caller's set; display order
        // follows the set's iteration order.
        this.images = images.toMutableList()

        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ImageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.poi_image, parent, false))

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        val image = images[position]

        Picasso.get().load(image.uri).into(holder.imageView)

        holder.deleteView.visibility = if (image.localId == 0.toLong()) View.VISIBLE else View.GONE
        holder.deleteView.setOnClickListener {
            // The index is looked up at click time, not taken from the bound position, because
            // earlier removals shift rows. For example, an image bound at 3 sits at 2 after row 1
            // is deleted.
            val index = images.indexOf(image)
            if (index >= 0) {
                images.remove(image)
                notifyItemRemoved(index)

                imageRemovedListener(image)
            }
            else {
                // Reached when the image is no longer in the list, for example after a second tap
                // on a row that is already being removed.
                Log.w(this.javaClass.simpleName, "Image already removed, skipping... $image")
            }
        }
    }

    override fun getItemCount(): Int = images.size
}
