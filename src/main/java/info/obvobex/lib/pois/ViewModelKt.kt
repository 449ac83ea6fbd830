/*
 * Gives Java callers a ViewModelKt class and three ways to obtain a view model through
 * ViewModelFactory. Each way casts the application to PoisModule, which throws ClassCastException
 * if it is not one.
 */
@file:JvmName("ViewModelKt")

package info.obvobex.lib.pois

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Scoped to the activity, so all of its fragments share one instance.
 */
inline fun <reified T : ViewModel> getActivityViewModel(activity: FragmentActivity) =
    ViewModelProvider(
        activity,
        ViewModelFactory(activity.application as PoisModule)
    )[T::class.java]

inline fun <reified T : ViewModel> Fragment.getViewModel(): T {
    requireNotNull(activity) { "getViewModel has to be called after fragment is attached to activity" }
    return ViewModelProvider(
        this,
        ViewModelFactory(requireActivity().application as PoisModule)
    )[T::class.java]
}

inline fun <reified T : ViewModel> FragmentActivity.getViewModel() =
    ViewModelProvider(
        this,
        ViewModelFactory(application as PoisModule)
    )[T::class.java]
