/*
 * Supplies FormViewModel instances to a ViewModelProvider, building each one from the form
 * definition, starting page, saved response and contact-email autofill that this factory was
 * given, whichever modelClass is requested.
 */
package info.obvobex.formslib.wizard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import info.obvobex.formslib.models.ExternalJobContact
import info.obvobex.formslib.models.ExternalPhone
import info.obvobex.formslib.models.FormDef
import info.obvobex.formslib.models.FormResponse
import info.obvobex.formslib.ui.VehicleType

class FormViewModelFactory(
    private val formDef: FormDef,
    private val currentPage: Int = 0,
    private val response: FormResponse,
    private val externalPhone: ExternalPhone? = null,
    private val contactEmailAutofill: String? = null,
    private val externalJobContactList: List<ExternalJobContact>?,
    private val vehicleType: VehicleType
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return FormViewModel(formDef, currentPage, response, contactEmailAutofill) as T
    }
}
