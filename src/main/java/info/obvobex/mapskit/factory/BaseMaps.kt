/*
 * Base class for map implementations. It keeps the context and MapType, and can add a fragment to
 * the hosting activity's container. It finds that activity by unwrapping ContextWrapper layers
 * until a FragmentActivity appears.
 */
package info.obvobex.mapskit.factory

import android.content.Context
import android.content.ContextWrapper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import info.obvobex.mapskit.R
import info.obvobex.mapskit.utils.MapType

abstract class BaseMaps(private val context: Context, private val mapType: MapType) : Maps, UISettings, MapsLifeCycle {

    fun getMapTypeInfo(): MapType = mapType

    private fun getActivity(): FragmentActivity? {
        var currentContext = context
        // Follows baseContext links and returns null once the chain reaches a context that is not
        // a ContextWrapper without having met a FragmentActivity.
        while (currentContext is ContextWrapper) {
            if (currentContext is FragmentActivity) {
                return currentContext
            }
            currentContext = currentContext.baseContext
        }
        return null
    }

    /**
     * Does nothing when no activity is found or the fragment is null; it uses add, so each call
     * puts another fragment into the container.
     */
    fun replaceFragment(fragment: Fragment?) {
        getActivity()?.let { activity ->
            if (null != fragment) {
                activity.supportFragmentManager.beginTransaction()
                        .add(R.id.flRootHuaweiGoogleSupportMapFragment, fragment)
                        .commit()
            }
        }
    }
}
