/*
 * Creates a job through the jobs repository from the given form values plus the view model's
 * current schedule, location, forms, recurrence, status and type selections, and returns the
 * repository's result.
 */
package info.obvobex.lib.jobs

import info.obvobex.lib.jobs.models.Item
import info.obvobex.lib.jobs.repository.EditJobResult

internal suspend fun NewJobViewModel.handleCreateNewJobResult(
    showSupervisorFields: Boolean,
    jobObjective: String,
    jobDescription: String,
    address: String,
    contactName: String,
    contactEmail: String,
    phoneNumber: String,
    customFields: Map<String, Any?>,
    items: List<Item>,
): EditJobResult {
    val assignedUserIds = getAssignedUserIds(showSupervisorFields)
    // The first assignee fills the single-user field and is null when the list is null or empty;
    // with no selected status, id 0 is sent.
    return jobsRepository.createJob(
        assignedUserId = assignedUserIds?.firstOrNull(),
        assignedUserIds = assignedUserIds,
        jobObjective = jobObjective,
        jobDescription = jobDescription,
        address = address,
        contactName = contactName,
        contactEmail = contactEmail,
        phoneNumber = phoneNumber,
        localStartDay = localStartDay,
        localStartTime = localStartTime,
        localEndTime = localEndTime,
        poi = _poi.value,
        selectedForms = selectedForms,
        recurrence = recurrence.value,
        jobStatusId = _selectedStatus.value?.id ?: 0L,
        jobTypeId = selectedJobTypeId.value,
        formValues = customFields,
        items = items,
    )
}
