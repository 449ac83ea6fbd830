/*
 * Mutable holder for one form item's response, display text, duration, type and photo paths.
 */
package info.obvobex.formslib.models

class FormItemDAO (
    var id: Long = 0,
    var response: String? = null,
    var responseDisplay: String? = null,
    internal var duration: Long = 0,
    var type: String? = null,
    var photoPaths: String? = null)
