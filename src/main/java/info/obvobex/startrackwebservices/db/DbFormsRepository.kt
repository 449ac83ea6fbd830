/*
 * Connects the forms library's FormsRepository to the local form, completed-form and pending-form
 * DAOs and to the HTTP forms API. It fetches form definitions from the API, and updateForms
 * replaces the local form table with them. Non-inspection forms are exposed as summary lists or
 * flows, and inspection forms as LiveData. Completed forms and in-progress forms are written
 * through their own DAOs. The mapping functions at the end convert between API, database and
 * library models.
 */
package info.obvobex.startrackwebservices.db

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData

import info.obvobex.formslib.models.FormSummary
import info.obvobex.formslib.models.FormSummaryDAO
import info.obvobex.formslib.repository.FormsListResponse
import info.obvobex.formslib.repository.FormsRepository
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.http.ApiFormsRepository
import info.obvobex.startrackwebservices.http.FormsResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

class DbFormsRepository(
    private val formsDao: FormDao,
    private val completedFormDao: CompletedFormDao,
    private val apiFormsRepository: ApiFormsRepository,
    private val pendingFormDao: PendingFormDao,
) : FormsRepository{
    // inspection form
    val inspectionFormsCount: LiveData<Int> =
        formsDao.getInspectionFormsCount().flowOn(Dispatchers.IO).asLiveData()
    /**
     * flowOn runs the DAO query upstream on the IO dispatcher, and asLiveData lets UI observers
     * receive each new list.
     */
    val inspectionForms: LiveData<List<Form>> =
        formsDao.getInspectionForms().flowOn(Dispatchers.IO).asLiveData()

    override suspend fun fetchForms(): FormsListResponse = withContext(Dispatchers.IO) {
        // Only the API call runs here, and nothing is written to the database until updateForms is
        // called with the result.
        val forms =  apiFormsRepository.getForms(0)
        return@withContext forms.toFormsListResponse()
    }

    /**
     * Each list the DAO flow emits is converted element by element, and the second flowOn moves
     * that mapping onto IO as well.
     */
    override fun getSimplifiedFormsDefinitionsByIds(formIds: List<Long>): Flow<List<FormSummaryDAO>> {
        return formsDao.getNonInspectionFormsListByIdsAsFlow(formIds)
            .flowOn(Dispatchers.IO)
            .map { query -> query.map { it.toFormSummaryDAO() } }
            .flowOn(Dispatchers.IO)
    }

    // insert inspection form
    fun insertCompletedInspectionForm(formId: Long, name: String, timestamp: Long,
                                      response: String, vehicleId: Long, historyEventId: Long): Long {
            // Inspection forms are tagged TYPE_INSPECTION and carry vehicle and history event ids,
            // while the POI fields keep their defaults.
            val form =
                CompletedForm(formId, name, timestamp, response, Form.TYPE_INSPECTION,
                    vehicleId = vehicleId, historyEventId = historyEventId)
        return completedFormDao.insert(form)
    }

    // insert completed form
    override suspend fun insertCompletedForm(
        formId: Long,
        name: String,
        timestamp: Long,
        response: String,
        poiServerId: Long?,
        poiLocalId: Long?
    ): Long {
        // Normal forms carry POI server and local ids instead of vehicle or history event ids.
        val form = CompletedForm(formId, name, timestamp, response, Form.TYPE_NORMAL,
            poiServerId = poiServerId, poiLocalId = poiLocalId)
        return completedFormDao.insert(form)
    }

    override suspend fun retrieveCompleteFormSummary(serverId: Long): FormSummary?{
        // Returns null when no stored form has this server id.
        return withContext(Dispatchers.IO) {formsDao.getByServerId(serverId)?.toFormSummary()}
    }


    override suspend fun retrieveSimplifiedFormsSummary(): List<FormSummaryDAO> {
        return withContext(Dispatchers.IO){
            formsDao.getNonInspectionFormsList().map { get -> get.toFormSummaryDAO() }
        }
    }

    override suspend fun retrieveSimplifiedFormsSummaryByIds(formIds: List<Long>): List<FormSummaryDAO> {
        return withContext(Dispatchers.IO){
            formsDao.getNonInspectionFormsListByIds(formIds).map { get -> get.toFormSummaryDAO() }
        }
    }

    /**
     * inserts, updates or does nothing when pending forms progress is saved. If the form is not
     * completed and no JobId is specified, nothing is stored and null is returned. If the pending
     * form id doesn't match a form in the database, a new pending form is inserted; otherwise the
     * existing one is updated.
     */
    override suspend fun storeFormInProgress(
        formId: Long,
        formTitle: String,
        responses: String,
        currentPage: Int,
        jobId: Long?,
        timestamp: Long,
        completed: Boolean,
        pendingFormId: Long?,
    ): Long? {
        // For example, jobId null with completed false returns null, while jobId null with
        // completed true is still stored, with localJobId null.
        if(jobId == null && !completed) return null // nothing to store without a jobId unless completed
        // A null pendingFormId skips the lookup, and an id whose row no longer exists also yields
        // null, so both cases insert a new row.
        val formInProgress =  pendingFormId?.let { pendingFormDao.getPendingFormById(it) }
        return if (formInProgress == null){
            // responseId starts at 0 until updateResponseIdOfFormInProgress sets it, and the
            // insert result is returned to the caller as the id.
            pendingFormDao.insert(
                PendingFormEntity(
                    id = 0,
                    responseId = 0,
                    formId = formId,
                    formTitle = formTitle,
                    currentPage = currentPage,
                    responses = responses,
                    localJobId = jobId,
                    customEventGUID = null,
                    timestamp = timestamp,
                    completed = completed
                )
            )
        } else {
            // copy keeps id, formId, responseId, localJobId and customEventGUID from the stored
            // row, so the formId and jobId arguments have no effect on an update.
            pendingFormDao.update(
                formInProgress.copy(
                    formTitle = formTitle,
                    currentPage = currentPage,
                    responses = responses,
                    timestamp = timestamp,
                    completed = completed,
                )
            )
            // The caller's id is returned because the update result is not used.
            return pendingFormId
        }
    }

    override suspend fun updateForms(forms: List<FormSummary>, changedDate: Long) {
        if (forms != null) {
            // The whole table is replaced, so any form missing from the list is removed locally.
            formsDao.deleteAllAndInsert(forms.map { it.toForm() })
        }
        // The changed date is recorded on the API repository after the table has been replaced.
        apiFormsRepository.formsChangedDate = changedDate
    }

    override suspend fun updateResponseIdOfFormInProgress(pendingFormId: Long, responseId: Long) {
        // Does nothing if no pending form has this id.
        pendingFormDao.getPendingFormById(pendingFormId)?.let {
            pendingFormDao.update(it.copy(responseId = responseId))
        }
    }

    /**
     * Keeps only the forms whose ids appear in the list.
     */
    fun deleteFormsNotInIdList(availableFormIds: List<Long>) {
        formsDao.deleteNotInIds(availableFormIds)
    }

    companion object {
        fun instance(context: Context): DbFormsRepository{
            val db = AppDb.getInstance(context)
            // The application context must be a StartrackApp, otherwise the cast throws
            // ClassCastException.
            val api = (context.applicationContext as StartrackApp).getApi()
            return DbFormsRepository(
                formsDao = db.formDao(),
                completedFormDao = db.completedFormDao(),
                apiFormsRepository = ApiFormsRepository(context, api),
                pendingFormDao = db.pendingFormDao(),
            )
        }
    }
}

private fun FormsResponse.toFormsListResponse(): FormsListResponse {
    // The API's availableFormIds are passed on as availableSurveyIds.
    return FormsListResponse(
        success = success,
        availableSurveyIds = availableFormIds,
        data = forms
    )
}

fun Form.toFormSummaryDAO(): FormSummaryDAO{
    // The local id is used for both fields because toForm stores the server id as the Form's id.
    return FormSummaryDAO(
        id = id,
        serverID =  id,
        title = title,
        description = description,
        poiIds = poiIds,
        poiGroupIds = poiGroupIds,
    )
}

/**
 * A missing form definition is stored as an empty JSON object, so the column never holds null.
 */
fun FormSummary.toForm(): Form{
    return Form(
        id = this.serverID,
        title = this.title,
        description = this.description,
        checksum = this.checksum,
        formDefJson =  this.formDefJson ?:"{}",
        isDeactivated = this.deactivated,
        formType = this.formType,
        poiIds = this.poiIds,
        poiGroupIds = this.poiGroupIds
    )
}
