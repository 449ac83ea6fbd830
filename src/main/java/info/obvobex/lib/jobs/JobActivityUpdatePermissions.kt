/*
 * Sets hasJobsEditPermission from jobsModifyAll in the supervisor view, and otherwise from
 * jobsModifyAssignedToMe. It then rebuilds the options menu.
 */
package info.obvobex.lib.jobs

internal fun JobActivity.updateJobsEditPermission() {
    val showSupervisorFields = intent.getBooleanExtra("extra_show_supervisor_fields", false)
    hasJobsEditPermission = if(showSupervisorFields) {
        authApiClient.stsaPrefs.jobsModifyAll
    } else {
        authApiClient.stsaPrefs.jobsModifyAssignedToMe
    }
    invalidateOptionsMenu()
}
