/*
 * Extension helpers that get view models through ViewModelProvider. Each one builds a factory from
 * the host's application. Fragment-scoped calls keep their own instances, apart from the
 * activity's. The JobActivity overload uses JobViewModelFactory instead of ViewModelFactory.
 */
package info.obvobex.lib.jobs

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

private inline fun <reified T : ViewModel> FragmentActivity.getActivityViewModel(): T {
    val factory = ViewModelFactory(application)
    return ViewModelProvider(this, factory)[T::class.java]
}

/**
 * The provider returns any instance already stored for this fragment, so startDate and endDate
 * only take effect on the first request.
 */
inline fun <reified T : ViewModel> Fragment.getViewModel(startDate: String? = null, endDate: String? = null): T {
    require(activity != null) { "getViewModel has to be called after fragment is attached to activity" }
    val factory = ViewModelFactory(activity!!.application, startDate, endDate)
    return ViewModelProvider(this, factory)[T::class.java]
}

inline fun <reified T : ViewModel> FragmentActivity.getViewModel(): T {
    val factory = ViewModelFactory(application)
    return ViewModelProvider(this, factory)[T::class.java]
}

inline fun <reified T : ViewModel> JobActivity.getViewModel(): T {
    val factory = JobViewModelFactory(application)
    return ViewModelProvider(this, factory)[T::class.java]
}
