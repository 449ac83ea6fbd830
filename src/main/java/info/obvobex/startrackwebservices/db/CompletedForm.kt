/*
 * Maps a filled-in form to a row of the CompletedForms table, adding a local key and optional
 * links to a vehicle, history event, job and POI on top of the fields passed to
 * AbstractCompletedForm.
 */
package info.obvobex.startrackwebservices.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import info.obvobex.formslib.data.AbstractCompletedForm

/**
 * Several properties are stored under other column names (type as userRole, historyEventId as
 * eventId, poiServerId as poiId, poiLocalId as localPoiId), so SQL in CompletedFormDao must use
 * the column names.
 */
@Entity(
    tableName = "CompletedForms",
)
/**
 * The secondary constructor passes 0 as dbId, which autoGenerate treats as unset and replaces with
 * a new key on insert, and it always leaves jobId null.
 */
@TypeConverters(Converters::class)
class CompletedForm(
    @ColumnInfo(name = "localId") @PrimaryKey(autoGenerate = true) val dbId : Long,
    id: Long,
    name: String,
    timestamp: Long,
    jsonResponses: String,
    @ColumnInfo(name = "userRole", defaultValue = "0") val type: Int,
    @ColumnInfo(name = "vehicleId", defaultValue = "NULL") val vehicleId: Long? = null,
    @ColumnInfo(name = "eventId", defaultValue = "NULL") val historyEventId: Long? = null,
    @ColumnInfo(name = "jobId", defaultValue = "NULL") val jobId: Long? = null,
    @ColumnInfo(name = "localJobId", defaultValue = "NULL") val localJobId: Long?,
    @ColumnInfo(name = "poiId", defaultValue = "NULL") val poiServerId: Long? = null,
    @ColumnInfo(name = "localPoiId", defaultValue = "NULL") val poiLocalId: Long? = null
) : AbstractCompletedForm(id, name,timestamp,jsonResponses) {
    // Creates a form that has not been stored in the database yet
    constructor (surveyId: Long, name:String, timestamp:Long, jsonResponses:String, type:Int, vehicleId: Long? = null, historyEventId: Long? = null, localJobId: Long? = null, poiServerId: Long? = null, poiLocalId: Long? = null)
            :this(0,surveyId,name,timestamp,jsonResponses, type, vehicleId, historyEventId, null, localJobId, poiServerId, poiLocalId)
}
