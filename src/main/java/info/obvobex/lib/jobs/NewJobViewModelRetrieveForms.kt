/*
 * Fetches simplified form summaries for the given form IDs from the forms repository.
 */
package info.obvobex.lib.jobs

import info.obvobex.formslib.models.FormSummaryDAO

internal suspend fun NewJobViewModel.retrieveForms(formIds: List<Long>): List<FormSummaryDAO> {
    return formsRepository.retrieveSimplifiedFormsSummaryByIds(
        formIds
    )
}
