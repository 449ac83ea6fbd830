/*
 * Sends an edit of an existing job to the jobs repository, merging the text and custom fields
 * passed in with the view model's own selections such as start day, times, point of interest,
 * forms, recurrence, status and job type.
 */
package info.obvobex.lib.jobs

import info.obvobex.lib.jobs.models.Item
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.repository.EditJobResult

internal suspend fun NewJobViewModel.editJobResult(
    showSupervisorFields: Boolean,
    job: Job,
    jobObjective: String,
    jobDescription: String,
    address: String,
    contactName: String,
    contactEmail: String,
    contactPhone: String,
    customFields: Map<String, Any>?,
    items: List<Item>?
): EditJobResult {
    // The single assignedUserId sent below is the first entry of this list, or null when the list
    // is null or empty.
    val assignedUserIds = getAssignedUserIds(showSupervisorFields)
    // With no selected status, statusId is sent as 0.
    return jobsRepository.editJob(
        assignedUserId = assignedUserIds?.firstOrNull(),
        assignedUserIds = assignedUserIds,
        job = job,
        objective = jobObjective,
        description = jobDescription,
        address = address,
        contactName = contactName,
        contactEmail = contactEmail,
        contactPhone = contactPhone,
        localStartDay = localStartDay,
        localStartTime = localStartTime,
        localEndTime = localEndTime,
        poi = poi.value,
        poiGroup = poiGroup,
        forms = selectedForms,
        recurrence = recurrence.value,
        statusId = _selectedStatus.value?.id ?: 0L,
        jobTypeId = selectedJobTypeId.value,
        customFields = customFields,
        items = items
    )
}
