/*
 * Holds a forms fetch result; every field has a default (false or null).
 */
package info.obvobex.formslib.repository

import info.obvobex.formslib.models.FormSummary

data class FormsListResponse(
    val success: Boolean = false,
    val availableSurveyIds: List<Long>? = null,
    val data: List<FormSummary>? = null)
