/*
 * Sealed list-row type: either an external job contact or a section header.
 */
package info.obvobex.formslib.wizard.ui

import info.obvobex.formslib.models.ExternalJobContact

sealed class Item(){

   class JobContactItem(val externalJobContact: ExternalJobContact): Item()

   class HeaderItem(val title: String): Item()
}
