/*
 * A text-style page for a location question, shown through a GeoFragment bound to its key. Besides
 * the inherited answer it holds a GPS error limit that starts at the default of 50 and can be
 * changed only through setGpsError, plus optional lists of POI ids, POI group ids and map bounds
 * areas.
 */
package info.obvobex.formslib.wizard.model

import androidx.fragment.app.Fragment

import com.google.android.gms.maps.model.LatLngBounds

import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.ui.GeoFragment

class GeoPage constructor(callbacks: ModelCallbacks, question: QuestionDef) :
    TextPage(callbacks, question) {

    var gpsMaxError = DEFAULT_GPS_ERROR
        private set

    var poisIds: ArrayList<Long>? = null
    var poiGroupsIds: ArrayList<Long>? = null
    var areas: ArrayList<LatLngBounds>? = null

    override fun createFragment(): Fragment {
        return GeoFragment.create(key)
    }

    fun setGpsError(gpsError: Int) {
        this.gpsMaxError = gpsError
    }

    companion object {
        const val MIN_GPS_ERROR = 10
        const val DEFAULT_GPS_ERROR = 50
    }

}
