/*
 * Gives the application object of an attached fragment, both as a plain function and as an
 * extension.
 */
package info.obvobex.startrackwebservices.assetslist

import androidx.fragment.app.Fragment

import info.obvobex.startrackwebservices.app.StartrackApp

/**
 * The app of an attached fragment; throws when the fragment is not attached.
 */
fun getApp(fragment: Fragment): StartrackApp =
    fragment.requireContext().applicationContext as StartrackApp

/**
 * Both functions would compile to the same static getApp(Fragment) signature, so the extension
 * needs another JVM name.
 */
@JvmName("appOf")
fun Fragment.getApp(): StartrackApp = getApp(this)
