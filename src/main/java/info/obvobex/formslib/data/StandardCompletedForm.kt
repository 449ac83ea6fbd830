package info.obvobex.formslib.data

/**
 * Represents a standard completed form with additional ID information.
 *
 * @property _id The unique identifier for the completed form.
 * @param formId The unique identifier for the form.
 * @param name The name of the form.
 * @param timestamp The timestamp indicating when the form was completed.
 * @param jsonResponses The JSON representation of the form responses.
 */
class StandardCompletedForm(
    val _id: Long,
    formId: Long,
    name: String,
    timestamp: Long, jsonResponses: String
) : AbstractCompletedForm(formId, name, timestamp, jsonResponses)
