/*
 * Shows a bottom sheet for choosing between the streets and satellite map types, highlighting the
 * current one and reporting taps to the host. newInstance stores the type's enum name in the
 * arguments. onCreateView binds the host context as the listener. onViewCreated reads the name
 * back to mark the current choice and wire up the buttons.
 */
package info.obvobex.lib.pois.newpoi

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import info.obvobex.lib.log.LogModule
import info.obvobex.lib.pois.R
import info.obvobex.mapskit.factory.Maps

import org.jetbrains.anko.setTextColorResource

class MapTypeBottomSheetDialog: BottomSheetDialogFragment() {

    interface MapTypeListener {
        fun onMapTypeSelected(dialog: Dialog?, mapType: Maps.Type)
    }

    companion object {

        private const val EXTRA_MAP_TYPE = "extra_map_type"

        @JvmStatic
        fun newInstance(mapType: Maps.Type?) = MapTypeBottomSheetDialog().apply {
            arguments = Bundle().apply {
                putString(EXTRA_MAP_TYPE, mapType?.name)
            }
        }
    }

    private var mapTypeListener: MapTypeListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.PoisBottomSheetDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // If the host does not implement MapTypeListener, the selection buttons do nothing, and
        // only a LogModule host logs a warning.
        when (val context = requireContext()) {
            is MapTypeListener -> {
                mapTypeListener = context as MapTypeListener
            }
            is LogModule -> context.logger?.w("${MapTypeListener::class.java.simpleName} needs to be implemented by parent activity")
        }

        return inflater.inflate(R.layout.pois_lib_select_map_type_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<ImageButton>(R.id.close_button).setOnClickListener {
            dialog?.dismiss()
        }

        // The stored name must match a Maps.Type constant, because valueOf throws
        // IllegalArgumentException otherwise. A missing argument falls back to NORMAL.
        val mapType = arguments?.getString(EXTRA_MAP_TYPE)?.let { Maps.Type.valueOf(it) } ?: Maps.Type.NORMAL
        // NORMAL highlights the streets option. Every other type, not only SATELLITE, highlights
        // the satellite option.
        if (mapType == Maps.Type.NORMAL) {
            view.findViewById<View>(R.id.map_type_streets_border).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.map_type_streets_label).apply {
                setTextColorResource(R.color.theme_blue)
            }
        } else {
            view.findViewById<View>(R.id.map_type_satellite_border).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.map_type_satellite_label).apply {
                setTextColorResource(R.color.theme_blue)
            }
        }

        // Picking a type does not dismiss the sheet; the listener receives the dialog so it can
        // dismiss it itself.
        view.findViewById<LinearLayout>(R.id.map_type_satellite_button).setOnClickListener {
            mapTypeListener?.onMapTypeSelected(dialog, Maps.Type.SATELLITE)
        }

        view.findViewById<LinearLayout>(R.id.map_type_streets_button).setOnClickListener {
            mapTypeListener?.onMapTypeSelected(dialog, Maps.Type.NORMAL)
        }

    }
}
