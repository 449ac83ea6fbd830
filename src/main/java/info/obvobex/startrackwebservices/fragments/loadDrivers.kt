/*
 * Calls the app's API for the drivers list on the caller's thread, without switching dispatcher.
 */
package info.obvobex.startrackwebservices.fragments

import info.obvobex.startrackwebservices.app.StartrackApp

fun loadDrivers(assetInfoFragment: AssetInfoFragment) =
    (assetInfoFragment.requireContext().applicationContext
            as StartrackApp).api.getDriversList()
