package info.obvobex.lib.jobs

import info.obvobex.formslib.models.FormSummaryDAO
import info.obvobex.lib.jobs.models.PendingFormOfJob

/**
 * combines two Form lists - one containing just FormSummary data
 * and the other carrying information about the answered state
 */
internal fun combineFormsAndPending(
    forms: List<FormSummaryDAO>,
    pendingForms: List<PendingFormOfJob>,
): List<FormPair> {
    // Records which responses were paired so the leftovers can be found afterwards; a response
    // matching several forms is recorded once per form.
    val usedResponseIds = mutableListOf<Long>()
    // Combine the forms & their pending states (1:1)
    val paired = forms.map { form: FormSummaryDAO ->
        val pendingResponse = pendingForms.find { it.formId == form.serverID }

        // find takes only the first pending entry with this formId, so any later duplicates stay
        // unpaired and show up as form-less entries.
        if (pendingResponse != null) {
            usedResponseIds.add(pendingResponse.responseId)
            FormPair(form, pendingResponse)
        } else {
            FormPair(form, null)
        }
    }

    // Find pending responses that were *not* matched to a form
    val pendingWithoutForm = pendingForms.filterNot { usedResponseIds.contains(it.responseId) }

    // Map them to (null_form, pending) tuples
    val pendingAlone = pendingWithoutForm.map { FormPair(null, it) }

    // Paired forms come first in their original order, followed by pending responses that had no
    // form.
    return paired + pendingAlone
}
