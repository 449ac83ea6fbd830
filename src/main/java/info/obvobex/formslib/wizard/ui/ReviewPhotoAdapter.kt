/*
 * Shows photos as rounded, center-cropped thumbnails in a RecyclerView, each loaded by Picasso
 * from the URI string in its PhotoInfo and rotated by the value getOrientation reads through the
 * content resolver.
 */
package info.obvobex.formslib.wizard.ui

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import info.obvobex.formslib.R
import info.obvobex.formslib.utils.getOrientation
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation
import org.jetbrains.anko.dip

/**
 * Both binding and item count index photoList directly, so each adapter position maps to one list
 * entry.
 */
class ReviewPhotoAdapter(private val photoList: List<PhotoInfo>) :
    RecyclerView.Adapter<ReviewPhotoAdapter.ImageViewHolder>() {

    class ImageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.image)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        return ImageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.review_photo_item, parent, false))
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        // Converts 8 dp to pixels for the screen density, so 16 px at density 2.0.
        val cornerRadius = holder.itemView.context.dip(8)
        val uri = Uri.parse(photoList[position].uri)
        val orientation = getOrientation(holder.itemView.context.contentResolver, uri)
        // fit() waits until the ImageView is measured, then centerCrop fills its bounds before the
        // corners are rounded with zero margin.
        Picasso.get()
            .load(uri)
            .rotate(orientation)
            .fit()
            .centerCrop()
            .transform(RoundedCornersTransformation(cornerRadius, 0))
            .into(holder.imageView)
    }

    override fun getItemCount() = photoList.size
}
