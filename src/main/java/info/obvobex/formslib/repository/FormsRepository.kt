/*
 * Declares the forms data contract: saving in-progress and completed responses, reading simplified
 * or complete summaries, and fetching and updating forms. Every member except the Flow query
 * suspends, so callers need a coroutine.
 */
package info.obvobex.formslib.repository

import info.obvobex.formslib.models.FormSummary
import info.obvobex.formslib.models.FormSummaryDAO
import kotlinx.coroutines.flow.Flow

interface FormsRepository {

    /**
     * The result is nullable, unlike insertCompletedForm's; jobId and pendingFormId may also be
     * null.
     */
    suspend fun storeFormInProgress(formId: Long,
                                    formTitle: String,
                                    responses: String,
                                    currentPage: Int,
                                    jobId: Long?,
                                    timestamp: Long,
                                    completed: Boolean,
                                    pendingFormId: Long?): Long?

    suspend fun updateResponseIdOfFormInProgress(pendingFormId: Long, responseId: Long)

    suspend fun retrieveSimplifiedFormsSummary(): List<FormSummaryDAO>

    suspend fun retrieveSimplifiedFormsSummaryByIds(formIds: List<Long>): List<FormSummaryDAO>

    /**
     * The result is nullable, so a caller must handle an absent summary.
     */
    suspend fun retrieveCompleteFormSummary(serverId: Long): FormSummary?

    fun getSimplifiedFormsDefinitionsByIds(formIds: List<Long>): Flow<List<FormSummaryDAO>>

    suspend fun updateForms(forms: List<FormSummary>, changedDate: Long)

    /**
     * Returns the FormsListResponse from this package, whose fields default to false and null.
     */
    suspend fun fetchForms() : FormsListResponse

    suspend fun insertCompletedForm(formId: Long,
                                    name: String,
                                    timestamp: Long,
                                    response: String,
                                    poiServerId: Long?,
                                    poiLocalId: Long?): Long

}
