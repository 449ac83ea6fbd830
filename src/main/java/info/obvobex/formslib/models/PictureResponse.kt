/*
 * Data record keying a picture response by id, question, repetition and index.
 */
package info.obvobex.formslib.models

data class PictureResponse(
	@Suppress("CanBeParameter") var id:Long,
	@Suppress("CanBeParameter") var question_id:Long,
	@Suppress("CanBeParameter") var repetition:Int,
	@Suppress("CanBeParameter") var index:Int
)
