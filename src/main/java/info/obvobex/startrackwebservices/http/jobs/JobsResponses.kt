/*
 * Gives the typed shapes of the job answers, each adding a data payload to the success and
 * errorMsg envelope of StsaApiResponse.
 */
package info.obvobex.startrackwebservices.http.jobs

import info.obvobex.apirepository.model.ApiJob
import info.obvobex.apirepository.model.ApiJobStatus
import info.obvobex.apirepository.model.ApiJobType
import info.obvobex.apirepository.model.JobCustomFieldSchema
import info.obvobex.startrackwebservices.http.StsaApiResponse

/** The server id of a job that was created or changed. */
class JobIdData(val id: Long)

/**
 * data is nullable, so callers must handle a missing list rather than assume an empty one.
 */
class FetchJobListResponse(val data: List<ApiJob>? = null) : StsaApiResponse()

class FetchJobResponse(val data: ApiJob) : StsaApiResponse()

/**
 * Create and edit answers both carry only the job's server id.
 */
class CreateJobResponse(val data: JobIdData) : StsaApiResponse()

class EditJobResponse(val data: JobIdData) : StsaApiResponse()

/**
 * customOrder lists the status ids (as text) in the order the client chose.
 */
class JobStatusesResponse(
    val data: List<ApiJobStatus>? = null,
    val customOrder: List<String> = emptyList(),
    val disablePresetJobStatuses: Boolean = false,
) : StsaApiResponse()

class JobTypeListResponse(val data: List<ApiJobType>? = null) : StsaApiResponse()

class JobCustomFieldsSchemaResponse(val data: JobCustomFieldSchema? = null) : StsaApiResponse()
