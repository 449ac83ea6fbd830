/*
 * A blank filter matches every contact, otherwise any non-null title or contact field containing
 * the text, ignoring case; the display text prefixes a non-blank contact name and a colon.
 */
@file:JvmName("JobContactListAdapterKt")

package info.obvobex.formslib.wizard.ui

import info.obvobex.formslib.models.ExternalJobContact

internal fun ExternalJobContact.doesAnyFieldMatch(filterText: String) =
    filterText.isBlank() || listOfNotNull(title, contactName, contactEmail, contactPhone).any { fieldValue ->
        fieldValue.contains(filterText, true)
    }

internal fun ExternalJobContact.nameAndContactInfoStr() = if (contactName.isNullOrBlank()) { contactInfoStr() } else { "$contactName: ${contactInfoStr()}" }
