/*
 * Stores a filled form's responses as a completed form tagged with the loaded job and POI. It then
 * links the in-progress form to the new response. It returns the response id, or -1 when the
 * responses are not valid JSON.
 */
package info.obvobex.lib.jobs

import org.json.JSONException
import org.json.JSONObject

internal suspend fun storeFormResponseId(
    responses: String,
    viewModel: JobViewModel,
    formId: Long,
    formName: String,
    timeStart: Long,
    startedFormId: Long
): Long {
    var finalResponseId: Long = -1
    try {
        val responsesJson = JSONObject(responses)
        // org.json removes the key when the value is null, so no job gives no job_id.
        responsesJson.put("job_id", viewModel._state.value?.job?.id)
        val poi = viewModel._state.value?.poi
        val responseId = viewModel.formsRepository.insertCompletedForm(
            formId,
            formName,
            timeStart,
            responsesJson.toString(),
            poi?.serverId ?: -1,
            poi?.localId ?: -1
        )
        // Link the in-progress form to the stored response when it belongs to a job
        if (responseId > 0 && viewModel._state.value?.job != null) {
            viewModel.formsRepository.updateResponseIdOfFormInProgress(startedFormId, responseId)
        }
        finalResponseId = responseId
    } catch (e: JSONException) {
        e.printStackTrace()
    }
    return finalResponseId
}
