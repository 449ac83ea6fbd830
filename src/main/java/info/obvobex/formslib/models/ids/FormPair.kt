/*
 * Requires implementers to supply a response value and a display string.
 */
package info.obvobex.formslib.models.ids

interface FormPair {
    val responseValue: String
    val responseDisplay: String
}
