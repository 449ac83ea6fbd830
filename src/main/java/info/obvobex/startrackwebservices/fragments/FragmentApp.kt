/*
 * Gives any attached fragment the application as StartrackApp; detached fragments throw.
 */
package info.obvobex.startrackwebservices.fragments

import androidx.fragment.app.Fragment

import info.obvobex.startrackwebservices.app.StartrackApp

val Fragment.app: StartrackApp
    get() = requireContext().applicationContext as StartrackApp
