/*
 * Records vehicle damage per side. Each side has a thumbnail button, and motorcycles only get left
 * and right. Tapping a thumbnail opens VehicleSideDamageActivity for that side. The list it
 * returns replaces that side's entry in responseMap, and the whole map is written as JSON with
 * Gson and stored as the response. responseMap is the shared state: onCreate restores it from
 * saved state, onInitialised fills it from the stored response, onViewCreated draws it on the
 * thumbnails, and onSaveInstanceState saves it. The vehicle type from the arguments picks the
 * thumbnail drawables and which sides appear.
 */
package info.obvobex.formslib.wizard.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.ui.DamageInfo
import info.obvobex.formslib.ui.VehicleSideThumbnailView
import info.obvobex.formslib.ui.VehicleType
import info.obvobex.formslib.wizard.model.VehicleSide
import info.obvobex.formslib.wizard.model.toVehicleSide
import org.jetbrains.anko.internals.AnkoInternals
import java.util.HashMap

/**
 * Vehicle Damage data entry fragment
 */

class VehicleDamageFragment : BaseFragment() {

    /**
     * Stays CAR when the arguments carry no vehicle type.
     */
    private var vehicleType = VehicleType.CAR
    /**
     * Maps each side to its damage list. addOrReplaceDamages removes a side when its list comes
     * back empty. A HashMap is used so it can be put into a Bundle as a Serializable.
     */
    private val responseMap = HashMap<VehicleSide, List<DamageInfo>>()

    override fun getItemViewId() = R.layout.fragment_vehicle_damage

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The unchecked cast relies on onSaveInstanceState having stored this same map under
        // STATE_DAMAGES.
        if (savedInstanceState != null) {
            val savedDamagesMap = savedInstanceState.getSerializable(STATE_DAMAGES)
            if (savedDamagesMap != null) {
                @Suppress("UNCHECKED_CAST")
                responseMap.putAll(savedDamagesMap as HashMap<VehicleSide, List<DamageInfo>>)
            }
        }

        arguments?.getSerializable(ARG_VEHICLE_TYPE)?.let { vehicleTypeObj ->
            vehicleTypeObj as VehicleType
            vehicleType = vehicleTypeObj
        }
    }

    override fun onInitialised() {
        super.onInitialised()

        // This local map shadows the field and is keyed by side strings from the JSON. Each key is
        // turned into a VehicleSide, and its list overwrites the field's entry for that side. A
        // null or unparsable response adds nothing.
        val responseMap = responseValue.parseDamagesMap()
        responseMap?.keys?.forEach { sideString ->
            val side = sideString.toVehicleSide()
            responseMap[sideString]?.let { responseList ->
                this.responseMap[side] = responseList
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Falls back to the default damages question text when the question has no title.
        requireView().findViewById<TextView>(R.id.txtTitle).text =
            if (title.isEmpty()) getString(R.string.vehicle_damages_question) else title

        view.findViewById<VehicleSideThumbnailView>(R.id.imgBtnVehicleLeft).setImageResource(
            getVehicleImageResourceId(
                VehicleSide.LEFT
            )
        )
        view.findViewById<VehicleSideThumbnailView>(R.id.imgBtnVehicleLeft)
            .setOnClickListener { launchLeftSideDamage() }

        view.findViewById<VehicleSideThumbnailView>(R.id.imgBtnVehicleRight).setImageResource(
            getVehicleImageResourceId(
                VehicleSide.RIGHT
            )
        )
        view.findViewById<VehicleSideThumbnailView>(R.id.imgBtnVehicleRight)
            .setOnClickListener { launchRightSideDamage() }

        // Motorcycles hide the top and front/back thumbnails, so only left and right can be
        // edited.
        if (vehicleType == VehicleType.MOTORCYCLE) {
            view.findViewById<VehicleSideThumbnailView>(R.id.imgBtnVehicleTop).visibility = View.GONE
            view.findViewById<VehicleSideThumbnailView>(R.id.imgBtnVehicleFrontBack).visibility =
                View.GONE
        } else {
            view.findViewById<VehicleSideThumbnailView>(R.id.imgBtnVehicleTop).setImageResource(
                getVehicleImageResourceId(
                    VehicleSide.TOP
                )
            )
            view.findViewById<VehicleSideThumbnailView>(R.id.imgBtnVehicleTop)
                .setOnClickListener { launchTopSideDamage() }

            view.findViewById<VehicleSideThumbnailView>(R.id.imgBtnVehicleFrontBack)
                .setImageResource(
                    getVehicleImageResourceId(
                        VehicleSide.FRONT_BACK
                    )
                )
            view.findViewById<VehicleSideThumbnailView>(R.id.imgBtnVehicleFrontBack)
                .setOnClickListener { launchFrontBackSideDamage() }
        }

        // Marks the already known damages on each matching thumbnail. Any other side value is
        // ignored.
        responseMap.keys.forEach {
            responseMap[it]?.let { damages ->
                when (it) {
                    VehicleSide.LEFT -> view.findViewById<VehicleSideThumbnailView>(R.id.imgBtnVehicleLeft)
                        .setDamages(damages)
                    VehicleSide.RIGHT -> view.findViewById<VehicleSideThumbnailView>(R.id.imgBtnVehicleRight)
                        .setDamages(damages)
                    VehicleSide.TOP -> view.findViewById<VehicleSideThumbnailView>(R.id.imgBtnVehicleTop)
                        .setDamages(damages)
                    VehicleSide.FRONT_BACK -> view.findViewById<VehicleSideThumbnailView>(R.id.imgBtnVehicleFrontBack)
                        .setDamages(damages)
                    else -> Unit
                }
            }
        }
    }

    /**
     * Builds a drawable name from "thumb_", the vehicle type's resource name, "_" and the side's
     * resource name. getIdentifier returns 0 when no drawable has that name.
     */
    private fun getVehicleImageResourceId(side: VehicleSide): Int {
        val imageName = ("thumb_"
                + vehicleType.toVehicleResourceName() + "_"
                + side.resourceName())

        return resources.getIdentifier(imageName, "drawable", requireContext().packageName)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the whole map, so onCreate can restore it after the fragment is recreated.
        outState.putSerializable(STATE_DAMAGES, responseMap)
    }

    private fun launchLeftSideDamage() {
        launchSideDamage(VehicleSide.LEFT)
    }

    private fun launchRightSideDamage() {
        launchSideDamage(VehicleSide.RIGHT)
    }

    private fun launchTopSideDamage() {
        launchSideDamage(VehicleSide.TOP)
    }

    private fun launchFrontBackSideDamage() {
        launchSideDamage(VehicleSide.FRONT_BACK)
    }

    /**
     * Passes the side, that side's current damages (null if it has none) and the vehicle type. The
     * result comes back in onActivityResult under REQUEST_CODE_SIDE_DAMAGE.
     */
    private fun launchSideDamage(side: VehicleSide) {
        startActivityForResult(
            AnkoInternals.createIntent(
                requireActivity(),
                VehicleSideDamageActivity::class.java,
                arrayOf(
                    "extra_side" to side,
                    "extra_damages" to responseMap[side],
                    "extra_vehicle_type" to vehicleType
                )
            ),
            REQUEST_CODE_SIDE_DAMAGE
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only OK results with both a side and a damages list change anything. A cancelled result
        // or missing extras leave the map and the response as they were.
        if (requestCode == REQUEST_CODE_SIDE_DAMAGE && resultCode == Activity.RESULT_OK) {
            val side = data?.getSerializableExtra("result_extra_side") as VehicleSide?
            val damages =
                data?.getParcelableArrayListExtra<DamageInfo>("result_extra_damages")
            if (damages != null && side != null) {
                addOrReplaceDamages(side, damages)
            }
        }
    }

    /**
     * An empty list removes the side, so the JSON leaves it out. Otherwise the new list replaces
     * the old one.
     */
    private fun addOrReplaceDamages(side: VehicleSide, damages: List<DamageInfo>) {
        if (damages.isEmpty()) {
            responseMap.remove(side)
        } else {
            responseMap[side] = damages
        }

        // Serializes the whole map each time, so the response always covers every side. Keys are
        // written as strings, and onInitialised converts them back with toVehicleSide.
        val convertedString = Gson().toJson(responseMap)
        setResponse(convertedString)

        // The thumbnail for the changed side gets the new list, even when that list is empty.
        when (side) {
            VehicleSide.LEFT -> requireView().findViewById<VehicleSideThumbnailView>(R.id.imgBtnVehicleLeft)
                .setDamages(damages)
            VehicleSide.RIGHT -> requireView().findViewById<VehicleSideThumbnailView>(R.id.imgBtnVehicleRight)
                .setDamages(damages)
            VehicleSide.TOP -> requireView().findViewById<VehicleSideThumbnailView>(R.id.imgBtnVehicleTop)
                .setDamages(damages)
            VehicleSide.FRONT_BACK -> requireView().findViewById<VehicleSideThumbnailView>(R.id.imgBtnVehicleFrontBack)
                .setDamages(damages)
            else -> Unit
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private const val STATE_DAMAGES = "state_damages"
        private const val REQUEST_CODE_SIDE_DAMAGE = 1

        private const val ARG_VEHICLE_TYPE = "key_vehicle_type"

        /**
         * create fragment for item with key
         * @param key key of fragment to be displayed
         * @param vehicleType type of vehicle
         * @return fragment containing particular question
         */
        fun create(key: String, vehicleType: VehicleType): VehicleDamageFragment {
            // Stores the key under "key" and the vehicle type under ARG_VEHICLE_TYPE. onCreate
            // reads the vehicle type back.
            val fragment = VehicleDamageFragment()

            val arguments = Bundle()
            arguments.putString("key", key)
            arguments.putSerializable(ARG_VEHICLE_TYPE, vehicleType)
            fragment.arguments = arguments

            return fragment
        }

        /**
         * create fragment for question
         * @param questionDef question to be displayed
         * @param vehicleType type of vehicle
         * @return fragment containing particular question
         */
        fun create(questionDef: QuestionDef, vehicleType: VehicleType): VehicleDamageFragment {
            // Same as the key variant, but the question is stored as a Parcelable under
            // "question".
            val fragment = VehicleDamageFragment()

            val arguments = Bundle()
            arguments.putParcelable("question", questionDef)
            arguments.putSerializable(ARG_VEHICLE_TYPE, vehicleType)
            fragment.arguments = arguments

            return fragment
        }
    }

}
