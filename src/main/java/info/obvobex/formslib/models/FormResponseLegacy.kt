/*
 * Holds one older-format answer as nullable strings plus an integer position.
 */
package info.obvobex.formslib.models

data class FormResponseLegacy (
  var client: String? = null,
  var user: String? = null,
  var survey: String? = null,
  var response: String? = null,
  var position: Int = 0
)
