/*
 * Row holder that looks up its picture and delete views once, when created, so binding does not
 * search the layout again.
 */
package info.obvobex.lib.pois.ui

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import info.obvobex.lib.pois.R

/**
 * A picture of a POI with its delete button (layout poi_image).
 */
class ImageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val imageView: ImageView = view.findViewById(R.id.imgPoiImage)
    val deleteView: View = view.findViewById(R.id.btnDeletePoiImage)
}
