/*
 * Builds a job's custom field map with schema defaults, passing localized yes and no labels into
 * the schema.
 */
package info.obvobex.lib.jobs

import android.content.Context

import info.obvobex.apirepository.model.JobCustomFieldSchema

internal fun customFieldsWithDefaults(
    schema: JobCustomFieldSchema,
    customFields: Map<String, Any>,
    context: Context
): Map<String, String> {
    // Read through the given Context, so the labels follow its resources.
    val yes = context.getString(R.string.jobs_lib_yes)
    val no = context.getString(R.string.jobs_lib_no)

    return schema.generateCustomFieldsWithDefaults(
        customFields,
        yes,
        no
    )
}
