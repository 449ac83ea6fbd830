/*
 * Shows a read-only review list of a wizard's answers, with one row per ReviewItem. setItems diffs
 * the new list against the held one and notifies the adapter. getItemViewType turns each item's
 * type string into a ReviewFragment.ViewType ordinal, and onCreateViewHolder inflates the matching
 * layout and holder. onBindViewHolder sets the question title and calls the holder's bind, which
 * switches between the answer view and the shared "no answer" text. Damage items skip the string
 * value and bind from their per-side damage map, which is reduced to per-level and photo counters.
 */
package info.obvobex.formslib.wizard.ui

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import info.obvobex.formslib.R
import info.obvobex.formslib.models.ImageProps
import info.obvobex.formslib.ui.DamageInfo
import info.obvobex.formslib.ui.DamageLevel
import info.obvobex.formslib.ui.toDamageLevel
import info.obvobex.formslib.utils.getScaledBitmapFromUri
import info.obvobex.formslib.wizard.model.ReviewItem
import info.obvobex.formslib.wizard.model.VehicleDamageReviewItem
import info.obvobex.formslib.wizard.model.VehicleSide
import info.obvobex.formslib.wizard.model.toVehicleSide
import java.io.File
import org.jetbrains.anko.imageResource
import org.json.JSONArray
import org.json.JSONException

/**
 * onItemClick receives the bound ReviewItem whenever its row is tapped.
 */
class ReviewAdapter(
    val context: Context,
    val onItemClick: (ReviewItem) -> Unit
) : RecyclerView.Adapter<ReviewAdapter.BaseViewHolder>() {
    /**
     * The list the adapter currently shows; only setItems replaces it.
     */
    private var items: List<ReviewItem> = emptyList()

    /**
     * Items are matched by questionId, and a matched row changes only when its displayValue
     * differs, so a title-only change is not redrawn.
     */
    fun setItems(reviewItems: List<ReviewItem>) {
        Log.d("ReviewAdapter", "setItems: $reviewItems")
        val diffUtilCallback = object: DiffUtil.Callback() {
            override fun getOldListSize(): Int {
                return items.size
            }

            override fun getNewListSize(): Int {
                return reviewItems.size
            }

            override fun areItemsTheSame(oldItemPos: Int, newItemPos: Int): Boolean {
                return (
                        items[oldItemPos].questionId == reviewItems[newItemPos].questionId
                        )
            }

            override fun areContentsTheSame(oldItemPos: Int, newItemPos: Int): Boolean {
                return (
                        items[oldItemPos].displayValue == reviewItems[newItemPos].displayValue
                        )
            }
        }
        // The diff must be calculated before items is reassigned, because the callback reads the
        // old list through items. Dispatch must come after the assignment so rebinding rows read
        // the new list.
        val diffResult = DiffUtil.calculateDiff(diffUtilCallback)
        items = reviewItems
        diffResult.dispatchUpdatesTo(this)

    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Any type string not listed here, including an unknown one, renders as a plain text row;
     * onCreateViewHolder must handle exactly the same ordinals.
     */
    override fun getItemViewType(position: Int): Int {
        return when(items[position].type) {
            "takepicture" -> ReviewFragment.ViewType.IMAGE.ordinal
            "signature" -> ReviewFragment.ViewType.SIGNATURE.ordinal
            "rating" -> ReviewFragment.ViewType.RATING.ordinal
            "vehicle_damage" -> ReviewFragment.ViewType.VEHICLE_DAMAGE.ordinal
            else -> ReviewFragment.ViewType.TEXT.ordinal
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val itemView = when (viewType) {
            ReviewFragment.ViewType.IMAGE.ordinal -> {
                val view =
                    inflater.inflate(R.layout.list_item_image_review, parent, false)
                ImageViewHolder(view)
            }
            ReviewFragment.ViewType.SIGNATURE.ordinal -> {
                val view =
                    inflater.inflate(R.layout.list_item_signature_review, parent, false)
                SignatureViewHolder(view)
            }
            ReviewFragment.ViewType.RATING.ordinal -> {
                val view =
                    inflater.inflate(R.layout.list_item_rating_review, parent, false)
                RatingViewHolder(view)
            }
            ReviewFragment.ViewType.VEHICLE_DAMAGE.ordinal -> {
                val view =
                    inflater.inflate(R.layout.list_item_damages_review, parent, false)
                VehicleDamagesViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.list_item_review, parent, false)
                TextViewHolder(view)
            }
        }

        return itemView
    }

    /**
     * The title is set for every holder first; damage rows then override it with a default string
     * when the item has no title.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val item = items[position]

        holder.question.text = item.title

        when {
            // Both checks are needed. A damage holder paired with another item kind falls to the
            // else branch, whose bind(String?) on that holder does nothing.
            holder is VehicleDamagesViewHolder && item is VehicleDamageReviewItem -> {
                holder.question.text = if (item.title.isNullOrEmpty())
                                context.getString(R.string.vehicle_damages_question)
                            else
                                item.title
                holder.bind(item.damagesMap)
            }
            else ->
                holder.bind(item.displayValue)
        }

        holder.itemView.setOnClickListener { onItemClick(item) }

        // hide last separator
        if (position == items.size - 1) {
            holder.separator.visibility = View.GONE
        }
    }


    /**
     * Every row layout must contain text1, txtNoAnswer and separator. They are resolved into
     * non-null fields at construction, so a layout missing one fails when the holder is created.
     */
    abstract inner class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view!!) {
        val question: TextView = view.findViewById(android.R.id.text1)
        val txtNoAnswer: TextView = view.findViewById(R.id.txtNoAnswer)
        val separator: View = view.findViewById(R.id.separator)

        /**
         * Each subclass decides how a string answer is shown and toggles txtNoAnswer itself.
         */
        abstract fun bind(displayValue: String?)
    }

    inner class TextViewHolder(view: View) : BaseViewHolder(view) {
        private val answer: TextView = view.findViewById(android.R.id.text2)
        /**
         * A null, empty or whitespace-only value counts as unanswered.
         */
        override fun bind(displayValue: String?) {
            if (displayValue.isNullOrBlank()) {
                answer.visibility = View.GONE
                txtNoAnswer.visibility = View.VISIBLE
            } else {
                answer.visibility = View.VISIBLE
                txtNoAnswer.visibility = View.GONE
                answer.text = displayValue
            }
        }
    }

    inner class ImageViewHolder(view: View) : BaseViewHolder(view) {
        private val photosRecyclerView: RecyclerView = view.findViewById(R.id.photosRecyclerView)
        /**
         * The value is parsed as a photo list and given to a fresh horizontal nested list on every
         * bind.
         */
        override fun bind(displayValue: String?) {
            if (!displayValue.isNullOrBlank()) {
                photosRecyclerView.visibility = View.VISIBLE
                txtNoAnswer.visibility = View.GONE
                val photosList = PhotoInfo.parseList(Gson(), displayValue)
                photosRecyclerView.adapter = ReviewPhotoAdapter(photosList)
                photosRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            } else {
                photosRecyclerView.visibility = View.GONE
                txtNoAnswer.visibility = View.VISIBLE
            }
        }
    }

    inner class SignatureViewHolder(view: View) : BaseViewHolder(view) {
        val image: AppCompatImageView = view.findViewById(R.id.image)
        /**
         * The value is first read as ImageProps JSON for its uri. Any exception there makes the
         * raw value be treated as a file path instead.
         */
        override fun bind(displayValue: String?) {
            if (!displayValue.isNullOrBlank()) {
                image.visibility = View.VISIBLE
                txtNoAnswer.visibility = View.GONE
                val uri = try {
                    val imageProps = ImageProps.fromJson(displayValue)
                    Uri.parse(imageProps?.uri)
                } catch (e: Exception) {
                    Log.w("ReviewAdapter", "Failed to read uri, fallback to file path. value=$displayValue", e)
                    Uri.fromFile(File(displayValue))
                }
                if (uri != null) {
                    loadAsUri(uri)
                }
            } else {
                // The drawable is cleared so a recycled holder does not keep showing a previous
                // signature.
                image.setImageDrawable(null)
                image.visibility = View.GONE
                txtNoAnswer.visibility = View.VISIBLE
            }
        }

        /**
         * A non-null thumbnail cursor with at least one row supplies the image path from its DATA
         * column. A null cursor or any exception falls back to decoding the uri as a scaled
         * bitmap. The cursor is closed only on the path without an exception.
         */
        private fun loadAsUri(uri: Uri) {
            try {
                val cursor = MediaStore.Images.Thumbnails.queryMiniThumbnails(context.contentResolver, uri, MediaStore.Images.Thumbnails.MINI_KIND, null)
                if (cursor != null) {
                    cursor.moveToFirst()
                    if (cursor.count > 0) {
                        val pathCol = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA)
                        val path = Uri.parse(cursor.getString(pathCol))
                        image.setImageURI(path)
                    }
                    cursor.close()
                } else {
                    loadAsBitmap(uri)
                }
            } catch (e: Exception) {
                loadAsBitmap((uri))
            }
        }

        /**
         * Scaling is left to getScaledBitmapFromUri; its result is set on the image directly.
         */
        private fun loadAsBitmap(uri: Uri) {
            Log.d("ReviewAdapter", "loadAsBitmap: $uri")
            val bitmap = context.getScaledBitmapFromUri(uri)
            image.setImageBitmap(bitmap)
        }
    }

    inner class RatingViewHolder(view: View) : BaseViewHolder(view) {
        private val ratingBar: RatingBar = view.findViewById(R.id.ratingBar)
        override fun bind(displayValue: String?) {
            // The bar only displays a stored rating and cannot be changed by the user.
            ratingBar.setIsIndicator(true)

            if (!displayValue.isNullOrEmpty()) {
                ratingBar.visibility = View.VISIBLE
                txtNoAnswer.visibility = View.GONE
                try {
                    // For example "3.5" shows three and a half stars. An unparsable value is
                    // printed and the bar stays visible with whatever rating it held before.
                    ratingBar.rating = displayValue.toFloat()
                }
                catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            } else {
                ratingBar.visibility = View.GONE
                txtNoAnswer.visibility = View.VISIBLE
            }
        }
    }

    inner class VehicleDamagesViewHolder(view: View) : BaseViewHolder(view) {

        private val leftSide: View = view.findViewById(R.id.leftSideLayout)
        private val rightSide: View = view.findViewById(R.id.rightSideLayout)
        private val topSide: View = view.findViewById(R.id.topSideLayout)
        private val frontBackSide: View = view.findViewById(R.id.frontBackSideLayout)

        /**
         * Damage rows are bound through the map overload from onBindViewHolder, so the string form
         * is left empty.
         */
        override fun bind(displayValue: String?) { }

        /**
         * All four side sections are hidden first so a recycled holder shows no stale sides. Only
         * sides whose key maps to a non-empty damage list are shown again.
         */
        fun bind(map: HashMap<String, List<DamageInfo>>?) {

            leftSide.visibility = View.GONE
            rightSide.visibility = View.GONE
            topSide.visibility = View.GONE
            frontBackSide.visibility = View.GONE

            if (map != null && map.isNotEmpty()) {
                txtNoAnswer.visibility = View.GONE

                map.keys.forEach { sideStr ->
                    val side = sideStr.toVehicleSide()
                    // The side's display name is looked up by the index side.toInt() in the
                    // vehicle_sides string array.
                    val sideName = context.resources.getStringArray(R.array.vehicle_sides)[side.toInt()]
                    val damages = map[sideStr]
                    if (damages != null && damages.isNotEmpty()) {

                        val view = when(side) {
                            VehicleSide.LEFT  -> leftSide
                            VehicleSide.RIGHT -> rightSide
                            VehicleSide.TOP -> topSide
                            VehicleSide.FRONT_BACK -> frontBackSide
                        }

                        view.visibility = View.VISIBLE
                        val title: TextView = view.findViewById(R.id.txtSideTitle)
                        val linearLayout: LinearLayout = view.findViewById(R.id.linearLayout)
                        title.text = sideName

                        // count minor, moderate and severe events and photos, and display them each
                        val counters = countEvents(damages)
                        // Old counter views are removed first, because the section layout may have
                        // been filled by an earlier bind.
                        linearLayout.removeAllViews()
                        counters.forEach { counter ->
                            val damageView = generateCountLayout(counter.type, counter.count)
                            linearLayout.addView(damageView)
                        }
                    }
                }
            } else {
                txtNoAnswer.visibility = View.VISIBLE
            }
        }

        // type: 0 minor, 1 moderate, 2 severe, anything else photos
        private fun generateCountLayout(type: Int, count: Int): View {
            val view = View.inflate(context, R.layout.damage_counter_inner_item, null)
            // The label is the count followed by a level or photo string. The string resource
            // chosen depends on whether count exceeds one.
            val title = when (type) {
                0 -> "$count ${context.getString(if (count > 1) R.string.damage_minor else R.string.damage_minor_plural)}"
                1 -> "$count ${context.getString(if (count > 1) R.string.damage_moderate else R.string.damage_moderate_plural)}"
                2 -> "$count ${context.getString(if (count > 1) R.string.damage_severe else R.string.damage_severe_plural)}"
                else -> "$count ${context.getString(if (count > 1) R.string.photo else R.string.photo_plural)}"
            }

            when (type) {
                0 -> fillIcon(view, R.drawable.ic_damage_white_24dp, R.color.damage_yellow)
                1 -> fillIcon(view, R.drawable.ic_damage_white_24dp, R.color.damage_orange)
                2 -> fillIcon(view, R.drawable.ic_damage_white_24dp, R.color.damage_red)
                else -> fillIcon(view, R.drawable.ic_photo_camera_white_24dp, R.color.dark_gray_text)
            }

            val txtCounter: TextView = view.findViewById(R.id.txtCounter)
            txtCounter.text = title
            return view
        }

        /**
         * Sets the icon drawable and tints it with the colour resource resolved from the image's
         * own context.
         */
        private fun fillIcon(view: View, @DrawableRes resId: Int, @ColorRes tintId: Int) {
            val imgCounterIcon: AppCompatImageView = view.findViewById(R.id.imgCounterIcon)
            imgCounterIcon.imageResource = resId
            imgCounterIcon.setColorFilter(ContextCompat.getColor(imgCounterIcon.context, tintId))
        }

        /**
         * Returns counters in the fixed order minor, moderate, severe, photos, leaving out zero
         * counts. For example, two MINOR entries with photosInfo ["a","b"] and an unparsable
         * string, plus one SEVERE with ["x"], give (0,2), (2,1), (-1,3).
         */
        private fun countEvents(damages: List<DamageInfo>): List<EventCount> {
            var minor = 0
            var moderate = 0
            var severe = 0
            var photos = 0
            for (info in damages) {
                // Levels other than these three add nothing to a level count, but their photos are
                // still counted below.
                when (info.level.toDamageLevel()) {
                    DamageLevel.MINOR ->
                        minor++
                    DamageLevel.MODERATE ->
                        moderate++
                    DamageLevel.SEVERE ->
                        severe++
                    else ->
                        {}
                }

                // photosInfo is read as a JSON array and only its length is used. A value that
                // fails to parse adds zero photos.
                photos += try {
                    JSONArray(info.photosInfo).length()
                } catch (e: JSONException) {
                    0
                }
            }

            val counters = mutableListOf<EventCount>()
            if (minor > 0)
                counters += EventCount(0, minor)
            if (moderate > 0)
                counters += EventCount(1, moderate)
            if (severe > 0)
                counters += EventCount(2, severe)
            if (photos > 0)
                counters += EventCount(-1, photos)

            return counters
        }
    }

    /**
     * type uses 0, 1 and 2 for minor, moderate and severe, and -1 for photos, matching
     * generateCountLayout.
     */
    inner class EventCount(val type: Int, val count: Int)

}
