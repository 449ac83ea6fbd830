/*
 * Forms listing reply with a success flag, available form ids and summaries.
 */
package info.obvobex.startrackwebservices.http

import info.obvobex.formslib.models.FormSummary

class FormsResponse (
        val success: Boolean,
        val availableFormIds: List<Long>,
        val forms: List<FormSummary>)
