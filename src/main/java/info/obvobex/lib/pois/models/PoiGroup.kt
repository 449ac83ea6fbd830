package info.obvobex.lib.pois.models

import android.os.Parcelable
import info.obvobex.lib.pois.interfaces.LibraryPoiGroup
import kotlinx.parcelize.Parcelize

/**
 * POI Group concrete class. This class is used to
 * retrieve POI data from local storage and to
 * add new local POIs to be synched.
 */
@Parcelize
open class PoiGroup(

        /** unique local id */
        override var localId: Long,

        /** unique ID shared with server */
        override var serverId: Long?,

        /** group name */
        override var name: String,

        /** group color in #RRGGBBAA format  */
        override var color: String

) : Parcelable, LibraryPoiGroup {

    /**
     * Spells out all four properties, since this is an open class rather than a data class and
     * gets no generated toString.
     */
    override fun toString(): String {
        return "[localId=$localId, " +
                "serverId=$serverId, " +
                "name=$name, " +
                "color=$color]"
    }

}
