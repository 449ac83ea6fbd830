/*
 * Reads a form summary by server id on the IO dispatcher and builds its FormDef. It then resumes
 * on the caller's dispatcher to open the form. A completed pending form asks first and, on OK,
 * starts a fresh form without the old responses. An incomplete pending form, or none, opens
 * directly, and a missing summary shows a toast.
 */
package info.obvobex.lib.jobs

import android.location.Location
import android.widget.Toast

import info.obvobex.formslib.models.FormDef
import info.obvobex.lib.jobs.models.PendingFormOfJob
import info.obvobex.lib.jobs.utils.SpannableTextUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.anko.alert

internal suspend fun JobActivity.launchFormClientCoroutine(pendingForm: PendingFormOfJob?, location: Location?, formServerId: Long) {
    val def = withContext(Dispatchers.IO) {
        val module = formsModule
        module.formsRepository.retrieveCompleteFormSummary(formServerId)?.let { FormDef.generateForm(
            it.formDefJson!!
        ) }
    }
    if(def != null) {
        if(pendingForm != null && pendingForm.completed) {
            alert {
                message =
                    SpannableTextUtils.getSpannedText(getString(R.string.fill_form_again_message, def.title))
                positiveButton(android.R.string.ok) {
                    // The null pending form means the new fill starts empty instead of reusing the
                    // completed responses.
                    startFormClientActivity(def, null, location)
                }
                negativeButton(android.R.string.no) { }
            }.show()
        } else {
            startFormClientActivity(def, pendingForm, location)
        }
    } else {
        Toast.makeText(this, R.string.error_loading_form, Toast.LENGTH_LONG).show()
    }
}
