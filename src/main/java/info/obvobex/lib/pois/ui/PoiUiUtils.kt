/*
 * Small POI helpers for the UI: a straight-line distance in metres, truncated toward zero, and a
 * hex color read that falls back to a resource. JvmName gives Java callers the PoiUiUtils class.
 */
@file:JvmName("PoiUiUtils")

package info.obvobex.lib.pois.ui

import android.content.Context
import android.graphics.Color

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil

import info.obvobex.lib.pois.models.Poi

/**
 * Metres from [location] to the centre of this POI.
 */
fun Poi.distanceToLocation(location: LatLng): Int =
    SphericalUtil.computeDistanceBetween(location, LatLng(latitude, longitude)).toInt()

/**
 * A "#RRGGBB" color, or the default color resource when it is empty or can't be read.
 */
internal fun parseColor(color: String?, context: Context, @ColorRes defaultColorRes: Int): Int =
    try {
        // Null and empty text both take the default without trying to parse.
        if (color.isNullOrEmpty()) ContextCompat.getColor(context, defaultColorRes) else Color.parseColor(color)
    } catch (e: IllegalArgumentException) {
        // Color.parseColor throws IllegalArgumentException for text it can't read, such as "#12",
        // and that case also gives the default.
        ContextCompat.getColor(context, defaultColorRes)
    }
