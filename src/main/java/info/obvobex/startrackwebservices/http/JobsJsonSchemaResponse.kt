/*
 * API response whose data holds a jobs JSON schema, null if absent.
 */
package info.obvobex.startrackwebservices.http

import info.obvobex.lib.jobs.models.JobsJsonSchema

class JobsJsonSchemaResponse: StsaApiResponse() {
    val data: JobsJsonSchema? = null
}
