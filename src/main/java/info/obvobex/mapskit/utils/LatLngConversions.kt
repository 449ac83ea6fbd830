/*
 * Converts coordinates between the two vendors' LatLng types by copying latitude and longitude
 * into a new object of the other type.
 */
package info.obvobex.mapskit.utils

import com.google.android.gms.maps.model.LatLng as GoogleLatLng
import com.huawei.hms.maps.model.LatLng as HuaweiLatLng

// The Maps interface and the Common* wrappers speak Google's LatLng; Huawei's holds the same degrees.

internal fun GoogleLatLng.huawei() = HuaweiLatLng(latitude, longitude)

internal fun HuaweiLatLng.google() = GoogleLatLng(latitude, longitude)
