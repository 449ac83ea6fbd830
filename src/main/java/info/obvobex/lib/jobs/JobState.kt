/*
 * Immutable snapshot of one job's loaded data; the defaults describe the loading state, with no
 * job, forms, location, Poi or error yet.
 */
package info.obvobex.lib.jobs

import android.location.Location
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.pois.models.Poi

data class JobState(
    val isLoading: Boolean = true,
    val job: Job? = null,
    val forms: List<FormPair> = emptyList(),
    val location: Location? = null,
    val poi: Poi? = null,
    val poiGroupColor: String? = null,
    val errorMessage: String? = null,
    val assignedUsersText: String? = null,
)
