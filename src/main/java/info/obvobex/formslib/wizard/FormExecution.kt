/*
 * Holds what one run of a form needs: theme colors, the form definition, optional autofill values,
 * saved responses and the current page.
 */
package info.obvobex.formslib.wizard

import info.obvobex.formslib.models.ExternalPhone
import info.obvobex.formslib.models.FormDef

public data class FormExecution(val primaryColor: String, val accentColor: String, val titleTextColor: String, val formDef: FormDef, val externalPhone: ExternalPhone?, val contactEmailAutofill: String?, val responsesStr: String? = null, val currentPage: Int)
