package info.obvobex.formslib.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * Represents a picture response to a question.
 *
 * @property _id The unique identifier for the picture response.
 * @property pictureId The unique identifier for the picture.
 * @property questionId The unique identifier for the question associated with the picture.
 * @property uri An optional URI representing the location of the picture.
 * @property path An optional path to the picture.
 * @property repetition The optional repetition of the picture.
 */
@Entity(tableName = "ComposedPictureResponses")
data class ComposedPictureResponse(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "localId") val _id: Int,
    val pictureId: Long,
    val questionId: Long,
    val uri: String? = null,
    val path: String? = null,
    val repetition: Int? = null
) {
    /**
     * Secondary constructor for creating a new [ComposedPictureResponse] object with [_id] set to 0.
     *
     * @param pictureId The unique identifier for the picture.
     * @param questionId The unique identifier for the question associated with the picture.
     * @param uri The URI representing the location of the picture (optional).
     * @param path The path to the picture (optional).
     * @param repetition The repetition of the picture (optional).
     */
    @Ignore
    constructor(pictureId: Long, questionId: Long, uri: String? = null, path: String? = null, repetition: Int? = null) :
            this(0, pictureId, questionId, uri, path, repetition)
}
