package info.obvobex.lib.pois.newpoi

import com.google.android.gms.maps.model.LatLng

import info.obvobex.lib.pois.data.PoiRepository
import info.obvobex.lib.pois.models.Poi

/**
 * Whether the repository takes [remoteId] for a POI.
 */
internal fun validateRemoteId(poiRepository: PoiRepository, remoteId: String): Boolean =
    poiRepository.isValidRemoteId(remoteId)

/**
 * A POI already on the server may always be stored again; a new one only when it duplicates none.
 */
internal suspend fun checkNewPoiAllowed(poi: Poi, viewModel: NewPoiViewModel): Boolean =
    !viewModel.isNewPoi() || viewModel.poiRepository.areParamsValidForNewPoi(
        LatLng(poi.latitude, poi.longitude), poi.localId, poi.name, poi.localGroupId, poi.serverGroupId
    )
