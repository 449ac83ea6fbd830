/*
 * Stores one saved response as serialized text, with eventId defaulting to -1.
 */
package info.obvobex.formslib.models

data class FormResponseDAO(
  var id: Long = 0,
  var surveyID: Long = 0L,
  var name: String,
  var timestamp: Long = 0L,
  var response: String,
  var eventId: Long = -1,
  val guid: String = "",
) : CompletedItem
