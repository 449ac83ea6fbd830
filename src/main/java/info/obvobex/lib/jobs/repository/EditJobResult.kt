package info.obvobex.lib.jobs.repository

import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.pois.interfaces.LibraryPoi
import info.obvobex.lib.pois.interfaces.LibraryPoiGroup

/**
 * Job creation or editing result.
 *
 * This class's purpose is to pass edit/create result and the [Job] object if it was created or updated.
 */
class EditJobResult(
        val result: Result,
        val job: Job? = null,
        val poi: LibraryPoi? = null,
        val poiGroup: LibraryPoiGroup? = null) {

    /**
     * All available edit/create results.
     */
    enum class Result {
        /**
         * Only the two ERROR_ values are listed in errors, so isError is false for both success
         * results.
         */
        SUCCESS_EDIT, SUCCESS_CREATE, ERROR_JOB_INTERSECTION, ERROR_JOB_WITH_SAME_NAME
    }

    /**
     * A new error value must also be added to errors, or isError will report it as success.
     */
    companion object {
        /**
         * List of errornous [Result]s.
         */
        val errors = arrayOf(Result.ERROR_JOB_INTERSECTION, Result.ERROR_JOB_WITH_SAME_NAME)
    }

    /**
     * Gets whether [result] is an errornous one.
     */
    val isError get() = errors.contains(result)
}
