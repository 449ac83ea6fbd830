/*
 * Holds a job status parsed from JSON, mapping snake_case keys to properties through Gson
 * annotations.
 */
package info.obvobex.apirepository.model

import com.google.gson.annotations.SerializedName

data class ApiJobStatus(val id: Long,
                        val name: String,
                        val color: String,
                        @SerializedName("workflow_role") val workflowRole: Int,
                        @SerializedName("job_type_ids") var jobTypeIds: List<Long>? = emptyList(),
                        @SerializedName("user_group_ids") var userGroupIds: List<Long>? = emptyList())
