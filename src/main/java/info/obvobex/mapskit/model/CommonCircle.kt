/*
 * Wraps a circle from either SDK. Each call casts circle according to type, so a mismatched pair
 * throws ClassCastException.
 */
package info.obvobex.mapskit.model

import com.huawei.hms.maps.model.Circle
import info.obvobex.mapskit.utils.DistributeType
import com.google.android.gms.maps.model.Circle as GoogleCircle

data class CommonCircle(val type: DistributeType, val circle: Any) {

	fun remove() {
		if (DistributeType.HUAWEI_SERVICES == type) {
			(circle as Circle).remove()
		} else {
			(circle as GoogleCircle).remove()
		}
	}

	/**
	 * Sets visibility on the SDK circle chosen by type.
	 */
	fun setVisible(isVisible: Boolean) {
		if (DistributeType.HUAWEI_SERVICES == type) {
			(circle as Circle).isVisible = isVisible
		} else {
			(circle as GoogleCircle).isVisible = isVisible
		}
	}
}
