/*
 * Plain holder of an image URI, path and type for one question repetition.
 */
package info.obvobex.formslib.models

class PhotoQuestionInfo(
	val id:Int,
	val uriStr:String,
	val path:String?,
	val type:String,
	val repetition:Int
)
