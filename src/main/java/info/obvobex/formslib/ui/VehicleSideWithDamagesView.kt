/*
 * Lets the user place, select, move, grade and annotate damage markers on a vehicle image. A click
 * on the image turns the last touch-up point into a DamageInfo, stored as fractions of the image
 * size, and lays a CircularImageView marker over that point. The damages map ties each marker to
 * its info, and currentSelectedDamageIcon names the marker that the level, comment, photo and
 * delete calls act on. Selection is shown by dimming the other markers and shadowing the chosen
 * one, and the listener hears of marker clicks and additions. State is saved in a Bundle, and the
 * markers are rebuilt after the next layout.
 */
package info.obvobex.formslib.ui

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import info.obvobex.formslib.R
import org.jetbrains.anko.dip
import java.io.File

class VehicleSideWithDamagesView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), View.OnClickListener {

    /**
     * Converts the dp constant to pixels; at density 2 the 40 dp size becomes 80 px, so the half
     * size is 40 px, which is used to centre markers on their point.
     */
    private val damageIconSize = context.dip(DAMAGE_ICON_SIZE)
    private val damageIconHalfSize = damageIconSize / 2
    /**
     * Level given to newly placed markers; updated by setDamageLevelOfSelectedIcon.
     */
    private var currentDamageLevel = DamageLevel.MINOR
    /**
     * Last ACTION_UP coordinates on the vehicle image, in image pixels, read by the click handler
     * to place a new marker.
     */
    private var lastTouchUpX = 0f
    private var lastTouchUpY = 0f

    /**
     * Maps each marker view to its DamageInfo; the keys are the markers shown, and every
     * selection, dimming and save pass walks this map.
     */
    internal val damages = HashMap<CircularImageView, DamageInfo>()
    internal var currentSelectedDamageIcon: CircularImageView? = null
    private var damageIconInteractionListener: OnDamageIconInteractionListener? = null
    /**
     * Down, move and up positions for each marker, used by checkForFalseDrags to spot touches that
     * should count as clicks.
     */
    private val touchEvents = HashMap<CircularImageView, VehicleSideWithDamagesView.TouchEventPositions>()

    /**
     * Returns a new list, but it holds the same DamageInfo objects that this view keeps editing.
     */
    fun getDamages() = ArrayList(damages.values)

    init {
        View.inflate(context, R.layout.vehicle_side_with_damages_image_layout, this)

        with(findViewById<AppCompatImageView>(R.id.imgVehicle)){
            // Returning false leaves the event unconsumed so the image still performs its click;
            // the click fires after ACTION_UP, so the coordinates stored here belong to the same
            // tap.
            setOnTouchListener { _, me ->
                if (me.actionMasked == MotionEvent.ACTION_UP) {
                    lastTouchUpX = me.x
                    lastTouchUpY = me.y
                }
                false
            }
            setOnClickListener {
                // A tap at x 300 on a 600 px wide image gives 0.5, a fraction that stays valid if
                // the image is laid out at another size.
                val newDamageInfo = DamageInfo(
                        currentDamageLevel.toInt(),
                        lastTouchUpX / width, lastTouchUpY / height
                )

                val newDamageIconView = addDamageIconView(newDamageInfo)
                // The new marker is not in damages yet, so this dims only the older markers.
                removeShadowOfIcons()
                addShadowToIcon(newDamageIconView)
                damages[newDamageIconView] = newDamageInfo
                // Seeds all three positions with the marker's own x and y, so samePosition starts
                // out true.
                touchEvents[newDamageIconView] = TouchEventPositions(
                    TouchPosition(newDamageIconView.x, newDamageIconView.y),
                    TouchPosition(newDamageIconView.x, newDamageIconView.y),
                    TouchPosition(newDamageIconView.x, newDamageIconView.y))
                currentSelectedDamageIcon = newDamageIconView

                damageIconInteractionListener?.onDamageIconAdded()
            }
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        val bundle = Bundle()
        // Null when nothing is selected, in which case no selection keys are written.
        val currentSelectedDamageInfo = damages[currentSelectedDamageIcon]

        bundle.putParcelableArrayList(STATE_DAMAGES, ArrayList(damages.values.toList()))
        currentSelectedDamageInfo?.run {
            bundle.putFloat(STATE_SELECTED_ICON_X, xp)
            bundle.putFloat(STATE_SELECTED_ICON_Y, yp)
        }
        // The parent's state is nested under its own key so onRestoreInstanceState can hand it
        // back unchanged.
        bundle.putParcelable(STATE_SUPER, super.onSaveInstanceState())

        return bundle
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is Bundle) {
            val damages: ArrayList<DamageInfo>? = state.getParcelableArrayList(STATE_DAMAGES)
            // -1 stands for no saved selection; a marker is selected again only when its fractions
            // equal the saved pair exactly.
            val currentSelectedDamageIconX = state.getFloat(STATE_SELECTED_ICON_X, -1f)
            val currentSelectedDamageIconY = state.getFloat(STATE_SELECTED_ICON_Y, -1f)

            // Markers are rebuilt after the next layout because addDamageIconView multiplies by
            // the image's width and height, which are zero before layout.
            findViewById<AppCompatImageView>(R.id.imgVehicle).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

                // Removes itself first so the markers are added once, not on every later layout.
                override fun onGlobalLayout() {
                    (findViewById<AppCompatImageView>(R.id.imgVehicle)).viewTreeObserver.removeOnGlobalLayoutListener(this)
                    damages?.forEach { damageInfo ->
                        val newDamageIconView = addDamageIconView(damageInfo)
                        this@VehicleSideWithDamagesView.damages[newDamageIconView] = damageInfo
                        // If several damages share the saved coordinates, the last one matched
                        // becomes selected.
                        if (damageInfo.xp == currentSelectedDamageIconX && damageInfo.yp == currentSelectedDamageIconY) {
                            this@VehicleSideWithDamagesView.currentSelectedDamageIcon = newDamageIconView
                        }
                    }
                    val selectedIcon = this@VehicleSideWithDamagesView.currentSelectedDamageIcon
                    // With no match every marker is shown at full opacity; otherwise the others
                    // are dimmed and the match gets the shadow.
                    if (selectedIcon == null) {
                        restoreOpacityOfIcons()
                    } else {
                        removeShadowOfIcons()
                        addShadowToIcon(selectedIcon)
                    }
                }
            }
            )
            super.onRestoreInstanceState(state.getParcelable<Parcelable>(STATE_SUPER))
        } else {
            // Any other state was not produced by this view's save and goes straight to the
            // parent.
            super.onRestoreInstanceState(state)
        }
    }

    /**
     * Creates, places and wires up a marker for one damage; the caller must put it into damages
     * itself.
     */
    internal fun addDamageIconView(damageInfo: DamageInfo): CircularImageView {
        val newDamageIconView = View.inflate(context, R.layout.damage_icon, null) as CircularImageView

        val imgVehicle = findViewById<AppCompatImageView>(R.id.imgVehicle)
        val vehicleFrameLayout = findViewById<FrameLayout>(R.id.vehicleFrameLayout)

        vehicleFrameLayout.addView(newDamageIconView, damageIconSize, damageIconSize)
        // Centres the marker on the point: with xp 0.5, width 600 and half size 40, translationX
        // is 260, so the 80 px marker spans 260 to 340.
        newDamageIconView.translationX = damageInfo.xp * imgVehicle.width - damageIconHalfSize
        newDamageIconView.translationY = damageInfo.yp * imgVehicle.height - damageIconHalfSize
        setLevelIcon(newDamageIconView, damageInfo.level.toDamageLevel())

        newDamageIconView.setOnClickListener(this)

        // On devices whose manufacturer string contains this name, ignoring case, taps are also
        // detected from touch positions.
        if(Build.MANUFACTURER.contains("huawei", true)){
            checkForFalseDrags(newDamageIconView)
        }

        // Inverse of the placement above: translation 260 plus 40, over width 600, gives back 0.5;
        // the info is updated in place, and only while the marker is still in damages.
        newDamageIconView.onDragged { translationX, translationY ->
            val xp = (translationX + damageIconHalfSize) / imgVehicle.width
            val yp = (translationY + damageIconHalfSize) / imgVehicle.height
            damages[newDamageIconView]?.xp = xp
            damages[newDamageIconView]?.yp = yp
        }

        return newDamageIconView
    }

    private fun checkForFalseDrags(newDamageIconView: CircularImageView) {
        newDamageIconView.setOnTouchListener(OnTouchListener { view, motionEvent ->

            val positions = touchEvents[newDamageIconView] ?: TouchEventPositions()
            val x = motionEvent.x
            val y = motionEvent.y

            // Each phase writes into the marker's shared record, created fresh if none exists, and
            // stores it back.
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    positions.down.x = y
                    positions.down.y = x
                    touchEvents[newDamageIconView] = positions
                }

                MotionEvent.ACTION_UP -> {
                    positions.up.x = y
                    positions.up.y = x
                    touchEvents[newDamageIconView] = positions

                    // If the pointer went down, moved and came up at the same position,
                    // treat the touch as a click on this view
                    if (positions.samePosition()) {
                        view.callOnClick()
                        // Consuming the up event keeps the view's own touch handling from running
                        // on it.
                        return@OnTouchListener true
                    }
                }

                MotionEvent.ACTION_MOVE -> {
                    positions.move.x = y
                    positions.move.y = x
                    touchEvents[newDamageIconView] = positions
                }
            }
            // Every other case returns false, so the view's own touch handling, including
            // dragging, still runs.
            false
        }
        )
    }

    inner class TouchPosition(
        var x: Float,
        var y: Float
    )

    inner class TouchEventPositions(
        val down: TouchPosition = TouchPosition(0f, 0f),
        val move: TouchPosition = TouchPosition(0f, 0f),
        val up: TouchPosition = TouchPosition(0f, 0f)
    ) {
        /**
         * Compares exact float values, so any difference between down, move and up makes this
         * false.
         */
        fun samePosition(): Boolean = down.x == move.x
                && down.x == up.x
                && down.y == move.y
                && down.y == up.y
    }

    fun setImageDrawableResource(id: Int) {
        with(findViewById<AppCompatImageView>(R.id.imgVehicle)) {
            setImageResource(id)
        }
    }

    fun setOnDamageIconInteractionListener(listener: OnDamageIconInteractionListener) {
        damageIconInteractionListener = listener
    }

    /**
     * Selects a tapped marker, dims the others, shadows it and reports its info; views that are
     * not markers are ignored.
     */
    override fun onClick(view: View?) {
        if (view !is CircularImageView) return

        currentSelectedDamageIcon = view
        // Order matters: dimming walks every marker including this one, so the shadow must come
        // afterwards to bring it back to full opacity.
        removeShadowOfIcons()
        addShadowToIcon(view)
        damages[view]?.let {
            damageIconInteractionListener?.onDamageIconClicked(it)
        }
    }

    internal fun addShadowToIcon(view: CircularImageView) {
        view.run {
            alpha = 1f
            shadowRadius = context.dip(2).toFloat()
            setShadowColor(ContextCompat.getColor(context, R.color.black_transparent_2))
        }
    }

    /**
     * Sets every marker to half opacity with no shadow, marking it as not selected.
     */
    internal fun removeShadowOfIcons() {
        damages.keys.forEach { view ->
            view.run {
                alpha = 0.5f
                setShadowColor(
                    ContextCompat.getColor(context, android.R.color.transparent)
                )
            }
        }
    }

    fun setDamageLevelOfSelectedIcon(damageLevel: DamageLevel) {
        // Also becomes the level for markers placed from now on, even when nothing is selected.
        currentDamageLevel = damageLevel

        currentSelectedDamageIcon?.let {
            setLevelIcon(it, damageLevel)
        }

        damages[currentSelectedDamageIcon]?.apply { level = damageLevel.toInt() }
    }

    private fun setLevelIcon(target: CircularImageView, damageLevel: DamageLevel) {
        target.setImageResource(
            when (damageLevel) {
                DamageLevel.MINOR -> R.drawable.ic_damage_yellow_48dp
                DamageLevel.MODERATE -> R.drawable.ic_damage_orange_48dp
                DamageLevel.SEVERE -> R.drawable.ic_damage_red_48dp
            }
        )
    }

    fun selectNone() {
        currentSelectedDamageIcon = null
        restoreOpacityOfIcons()
    }

    /**
     * Removes the selected marker from the map and the layout, then shows the rest at full
     * opacity.
     */
    fun deleteSelected() {
        damages.remove(currentSelectedDamageIcon)
        findViewById<FrameLayout>(R.id.vehicleFrameLayout).removeView(currentSelectedDamageIcon)
        restoreOpacityOfIcons()
    }

    /**
     * Full opacity and no shadow for every marker, the look used when nothing is selected.
     */
    internal fun restoreOpacityOfIcons() {
        damages.keys.forEach { view ->
            view.run {
                alpha = 1f
                setShadowColor(ContextCompat.getColor(context, android.R.color.transparent))
            }
        }
    }

    fun addPhotoInfoToSelected(uri: Uri, filePath: String?) {
        // Deletes the files of the photos already recorded and clears their info before appending
        // the new entry.
        damages[currentSelectedDamageIcon]?.also{
            deletePhotoFiles(it)
            it.removePhotosInfo()
            it.appendPhotoInfo(uri.toString(), filePath)
        }
    }

    fun setCommentToSelected(comment: String) {
        damages[currentSelectedDamageIcon]?.apply {
            this.comment = comment
        }
    }

    fun removePhotoFromSelected() {
        damages[currentSelectedDamageIcon]?.also{
            deletePhotoFiles(it)
            it.removePhotosInfo()
        }
    }

    /**
     * Deletes each recorded photo path from storage; the Boolean result of delete is ignored.
     */
    private fun deletePhotoFiles(it: DamageInfo) {
        it.getPhotosInfo().forEach { filePath ->
            File(filePath).delete()
        }
    }

    /**
     * Null info, as when nothing is selected, counts as blank and gives false.
     */
    fun selectedHasPhotos(): Boolean =
        !damages[currentSelectedDamageIcon]?.photosInfo.isNullOrBlank()

    /**
     * Adds markers after the existing ones and shows all of them at full opacity without changing
     * the selection; it needs a laid-out image, since placement uses its size.
     */
    fun addDamages(damages: List<DamageInfo>) {
        damages.forEach { damageInfo ->

            val newDamageIconView = addDamageIconView(damageInfo)
            this.damages[newDamageIconView] = damageInfo

        }
        restoreOpacityOfIcons()
    }

    /**
     * Callbacks for a marker tap, which passes the tapped damage, and for each marker placed by
     * tapping the image.
     */
    interface OnDamageIconInteractionListener {
        fun onDamageIconClicked(damageInfo: DamageInfo)
        fun onDamageIconAdded()
    }

    companion object {
        /**
         * Marker width and height in dp.
         */
        private const val DAMAGE_ICON_SIZE = 40
        private const val STATE_SUPER = "state_super"
        private const val STATE_DAMAGES = "state_damages"
        private const val STATE_SELECTED_ICON_X = "state_selected_icon_x"
        private const val STATE_SELECTED_ICON_Y = "state_selected_icon_y"
    }
}
