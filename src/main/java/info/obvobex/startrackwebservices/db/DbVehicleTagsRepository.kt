/*
 * Stores vehicle tags downloaded from the API as Room entities and reads them back, either once or
 * as a flow.
 */
package info.obvobex.startrackwebservices.db

import info.obvobex.startrackwebservices.http.models.ApiVehicleTag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn

class DbVehicleTagsRepository(private val vehicleTagsDao: VehicleTagsDao) {

    fun insert(list: List<ApiVehicleTag>){
        vehicleTagsDao.insert(
            list.map { it.toVehicleTag() }
        )
    }

    fun allAsFlow(): Flow<List<VehicleTagEntity>> {
        // flowOn moves the DAO's query work onto the IO dispatcher, while insert and all run on
        // the caller's thread.
        return vehicleTagsDao.getAllAsFlow().flowOn(Dispatchers.IO)
    }

    fun all(): List<VehicleTagEntity> {
        return vehicleTagsDao.getAll()
    }
}
