/*
 * Pairs a form summary with a pending form of a job; either side may be null.
 */
package info.obvobex.lib.jobs

import info.obvobex.formslib.models.FormSummaryDAO
import info.obvobex.lib.jobs.models.PendingFormOfJob

data class FormPair(
        val formSummary: FormSummaryDAO? = null,
        val pendingForm: PendingFormOfJob? = null
)
