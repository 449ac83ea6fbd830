package info.obvobex.formslib.data

/**
 * Represents a completed form with its ID, name, timestamp, and JSON responses.
 *
 * @property id The unique identifier for the form.
 * @property name The name of the form.
 * @property timestamp The timestamp indicating when the form was completed.
 * @property jsonResponses The JSON representation of the form responses.
 */
abstract class AbstractCompletedForm(
    val id: Long,
    val name: String,
    val timestamp: Long,
    val jsonResponses: String
)
