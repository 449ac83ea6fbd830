/*
 * Loads the job's Poi by its local and server ids, then that Poi's group; when no Poi is found,
 * the group lookup gets null ids.
 */
package info.obvobex.lib.jobs

import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiGroup

internal suspend fun loadPoiAndPoiGroup(model: NewJobViewModel, job: Job): Pair<Poi?, PoiGroup?> {
    val poi = model.poiRepository.getPoiByIds(job.localPoiId, job.poiId)
    val poiGroup = model.poiGroupRepository.getPoiGroup(poi?.localGroupId, poi?.serverGroupId)
    return Pair(poi, poiGroup)
}
