/*
 * Loads the users assigned to a job into _assignedUsers, reading them on the IO dispatcher.
 */
package info.obvobex.lib.jobs

import info.obvobex.lib.jobs.models.Job

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NewJobViewModel.loadAssignedUsers(job: Job) {
    // Uses assignedUserIds unless it is null or empty, then falls back to the single
    // assignedUserId if it is set.
    val userIds = (job.assignedUserIds.takeIf { !it.isNullOrEmpty() }
        ?: listOfNotNull(job.assignedUserId))
    val users = withContext(Dispatchers.IO) {
        usersRepository?.getUsersByIds(userIds)
    }
    // A null lookup result leaves _assignedUsers unchanged.
    users?.let {
        _assignedUsers.value = it
    }
}
