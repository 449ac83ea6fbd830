/*
 * Helpers that fetch a view model through the shared factory, scoped to an activity or a fragment,
 * so each scope keeps one instance per class.
 */
package info.obvobex.startrackwebservices

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

inline fun <reified T : ViewModel> getActivityViewModel(activity: FragmentActivity): T =
    ViewModelProvider(activity, ViewModelFactory.getInstance(activity.application))[T::class.java]


inline fun <reified T : ViewModel> Fragment.getViewModel(): T {
    // The factory needs the application, reached through the activity. Before attach it is null,
    // so this throws IllegalArgumentException.
    require(activity != null) { "getViewModel has to be called after fragment is attached to activity" }
    return ViewModelProvider(this, ViewModelFactory.getInstance(activity!!.application))[T::class.java]
}


inline fun <reified T : ViewModel> FragmentActivity.getViewModel(): T = ViewModelProvider(
    this,
    ViewModelFactory.getInstance(application)
)[T::class.java]
