package info.obvobex.lib.jobs

import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiGroup

/**
 * Fetches a [Poi] based on [Job.poiId]. If it can't be fetched neither local nor remotely
 * it returns null, and so does [PoiGroup] as a consequence.
 */
internal suspend fun JobViewModel.fetchPoiAndPoiGroup(job: Job): Pair<Poi?, PoiGroup?> {
    // If our job is unrelated to any Poi we return both as null
    if (job.poiId == null)
        // Returning early skips both repositories, so a job without a poiId never triggers a local
        // lookup or an API request.
        return Pair(null, null)

    // If we couldn't find it locally, we check on API
    val poi = poiRepository.getPoiByIds(job.localPoiId, job.poiId)
        ?: apiPoiRepository.getSinglePoi(job.poiId)

    // As Poi can be nullable, so can be PoiGroup
    val group = if (poi != null)
        // The group is looked up by both its local and server ids, matching how the Poi itself was
        // resolved.
        poiGroupRepository.getPoiGroup(poi.localGroupId, poi.serverGroupId)
    else null

    // Finally we return both the Poi and its Group
    return Pair(poi, group)
}
