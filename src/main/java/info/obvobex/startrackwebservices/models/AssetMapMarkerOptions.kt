/*
 * Turns an AssetModel into a map marker description keyed by the asset id. getMarkerOptions picks
 * a drawable from the asset type and its color filter, and adjusts the heading for a few types. It
 * then loads a thumbnail bitmap through ImageHelper and rotates and mirrors it so the icon follows
 * the heading, before wrapping it in CommonMarkerOptions. rotateImage and horizontalFlip each
 * return a new bitmap built from a matrix transform, so the order in which they are chained
 * changes the result.
 */
package info.obvobex.startrackwebservices.models

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix

import androidx.annotation.DrawableRes

import com.google.android.gms.maps.model.LatLng

import info.obvobex.mapskit.model.CommonMarkerOptions
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.util.images.ImageHelper

data class AssetMapMarkerOptions(val id: Long, val markerOptions: CommonMarkerOptions) {

    companion object {
        fun getMarkerOptions(context: Context, asset: AssetModel): AssetMapMarkerOptions {
            var heading = asset.heading.toFloat()

            val drawableResourceId =
                getDrawableFromVehicleType(asset.type, AssetModel.getFilter(asset))
            // selectedVector decides whether the icon is turned to match the heading; type 7 and
            // 14 icons stay as drawn, and type 14 also forces heading to 0.
            var selectedVector = true
            when (asset.type) {
                5 -> {
                    // Type 5 always uses heading 90 whatever the asset reports, so its icon gets
                    // the same treatment as any asset heading 90.
                    heading = 90f
                }
                7 -> {
                    selectedVector = false
                }
                14 -> {
                    heading = 0f
                    selectedVector = false
                }
            }
            // A heading of exactly 0 with zero speed is treated as 90, so a stopped asset
            // reporting heading 0 is drawn like one heading 90 degrees.
            if (selectedVector && heading == 0f)
                try {
                    if (asset.speed == 0) {
                        heading = 90f
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            var assetBitmap = ImageHelper.getThumbnailBitmap(
                false,
                54,
                98,
                0,
                0,
                context.resources,
                drawableResourceId,
                false,
                0f
            )
            if (selectedVector) {
                // Kotlin's float % keeps the sign of the dividend, so a heading of -90 gives angle
                // -90 and falls to the second branch of each test below, while 450 gives 90.
                val angle = heading % 360
                // Types 17 and 18 mirror before rotating: heading 90 rotates by 0 and leaves the
                // drawable as drawn, while heading 270 mirrors and then rotates by 0, so the icon
                // faces the other way.
                if (asset.type == 17 || asset.type == 18) {
                    if (angle >= 0f && angle < 180f)
                        assetBitmap = rotateImage(assetBitmap, heading - 90)
                    else {
                        assetBitmap = horizontalFlip(assetBitmap)
                        assetBitmap = rotateImage(assetBitmap, heading - 270)
                    }
                } else {
                    // Rotating by -heading and then mirroring equals mirroring first and rotating
                    // by +heading, so heading 90 gives a mirrored icon turned 90 degrees; the
                    // other half, for example heading 270, rotates the unmirrored icon by 270 -
                    // 360 = -90.
                    if (angle >= 0f && angle < 180f)
                        assetBitmap = horizontalFlip(rotateImage(assetBitmap, -heading))
                    else
                        assetBitmap = rotateImage(assetBitmap, heading - 360)
                }
            }
            // Passes the asset's coordinates, its description, the prepared bitmap and the string
            // v-<id>, for example v-42 for asset 42.
            val markerOptions = CommonMarkerOptions(
                LatLng(asset.latitude, asset.longitude),
                asset.description,
                assetBitmap,
                1f,
                true,
                Pair(0.5f, 0.5f),
                "v-${asset.id}",
                false
            )
            return AssetMapMarkerOptions(asset.id, markerOptions)
        }

        /**
         * Type 7 returns the building drawable for every color. Any other type picks one of four
         * drawable sets by comparing color with the AssetModel filter constants, and any unmatched
         * color falls to the last set. Within a set, types 5 and 31 share a drawable, and unlisted
         * types such as 2 get the car icon.
         */
        @DrawableRes
        private fun getDrawableFromVehicleType(type: Int, color: Int): Int {
            return when {
                type == 7 -> R.drawable.building
                (color == AssetModel.GREEN_FILTER) -> {
                    // The suffix digits do not line up across sets: green uses excavator1 and bus0
                    // while red uses excavator2 and bus1, so edit each entry by its own name.
                    return when (type) {
                        5, 31 -> R.drawable.user2
                        1 -> R.drawable.truck2
                        3 -> R.drawable.bus0
                        4 -> R.drawable.moto2
                        6 -> R.drawable.toll_truck2
                        8 -> R.drawable.lift_truck2
                        9 -> R.drawable.taxi2
                        10 -> R.drawable.pick_up2
                        11 -> R.drawable.tracktor2
                        12 -> R.drawable.excavator1
                        13 -> R.drawable.patrol2
                        14 -> R.drawable.cellphone2
                        15 -> R.drawable.trailer2
                        16 -> R.drawable.airplane3
                        17 -> R.drawable.helicopter2
                        18 -> R.drawable.ship2
                        19 -> R.drawable.radio2
                        20 -> R.drawable.fuel2
                        21 -> R.drawable.platform2
                        22 -> R.drawable.trailer2axle2
                        23 -> R.drawable.tipper2
                        24 -> R.drawable.panel2
                        else -> R.drawable.car2
                    }
                }
                (color == AssetModel.RED_FILTER) -> {
                    return when (type) {
                        5, 31 -> R.drawable.user1
                        1 -> R.drawable.truck1
                        3 -> R.drawable.bus1
                        4 -> R.drawable.moto1
                        6 -> R.drawable.toll_truck1
                        8 -> R.drawable.lift_truck1
                        9 -> R.drawable.taxi1
                        10 -> R.drawable.pick_up1
                        11 -> R.drawable.tracktor1
                        12 -> R.drawable.excavator2
                        13 -> R.drawable.patrol1
                        14 -> R.drawable.cellphone1
                        15 -> R.drawable.trailer1
                        16 -> R.drawable.airplane2
                        17 -> R.drawable.helicopter1
                        18 -> R.drawable.ship1
                        19 -> R.drawable.radio1
                        20 -> R.drawable.fuel1
                        21 -> R.drawable.platform1
                        22 -> R.drawable.trailer2axle1
                        23 -> R.drawable.tipper1
                        24 -> R.drawable.panel1
                        else -> R.drawable.car1
                    }
                }
                (color == AssetModel.GRAY_FILTER) -> {
                    return when (type) {
                        5, 31 -> R.drawable.user3
                        1 -> R.drawable.truck3
                        3 -> R.drawable.bus3
                        4 -> R.drawable.moto3
                        6 -> R.drawable.toll_truck3
                        8 -> R.drawable.lift_truck3
                        9 -> R.drawable.taxi3
                        10 -> R.drawable.pick_up3
                        11 -> R.drawable.tracktor3
                        12 -> R.drawable.excavator0
                        13 -> R.drawable.patrol3
                        14 -> R.drawable.cellphone3
                        15 -> R.drawable.trailer3
                        16 -> R.drawable.airplane4
                        17 -> R.drawable.helicopter3
                        18 -> R.drawable.ship3
                        19 -> R.drawable.radio3
                        20 -> R.drawable.fuel3
                        21 -> R.drawable.platform3
                        22 -> R.drawable.trailer2axle3
                        23 -> R.drawable.tipper3
                        24 -> R.drawable.panel3
                        else -> R.drawable.car3
                    }
                }
                else -> {
                    return when (type) {
                        5, 31 -> R.drawable.user0
                        1 -> R.drawable.truck0
                        3 -> R.drawable.bus2
                        4 -> R.drawable.moto0
                        6 -> R.drawable.toll_truck0
                        8 -> R.drawable.lift_truck0
                        9 -> R.drawable.taxi0
                        10 -> R.drawable.pick_up0
                        11 -> R.drawable.tracktor0
                        12 -> R.drawable.excavator3
                        13 -> R.drawable.patrol0
                        14 -> R.drawable.cellphone0
                        15 -> R.drawable.trailer0
                        16 -> R.drawable.airplane1
                        17 -> R.drawable.helicopter0
                        18 -> R.drawable.ship0
                        19 -> R.drawable.radio0
                        20 -> R.drawable.fuel0
                        21 -> R.drawable.platform0
                        22 -> R.drawable.trailer2axle0
                        23 -> R.drawable.tipper0
                        24 -> R.drawable.panel0
                        else -> R.drawable.car0
                    }
                }
            }
        }

        /**
         * Rotates by amount degrees. createBitmap sizes the result to the rotated bounds, so
         * angles that are not multiples of 90 give a larger bitmap, and filtering smooths the
         * resampled pixels.
         */
        private fun rotateImage(image: Bitmap, amount: Float): Bitmap {
            val matrix = Matrix()
            matrix.setRotate(amount)

            return Bitmap.createBitmap(
                image,
                0,
                0,
                image.width,
                image.height,
                matrix,
                true
            )
        }

        /**
         * preScale(-1, 1) on a fresh identity matrix mirrors left to right; createBitmap shifts
         * the result back into view, so width and height stay unchanged.
         */
        private fun horizontalFlip(thumbnailBitmap: Bitmap): Bitmap {
            val matrix = Matrix()
            matrix.preScale(-1.0f, 1.0f)

            return Bitmap.createBitmap(
                thumbnailBitmap,
                0,
                0,
                thumbnailBitmap.width,
                thumbnailBitmap.height,
                matrix,
                true
            )
        }
    }
}
