/*
 * Reads contact details through the ContentResolver for the URI in an Intent's data.
 * getContactInfo walks the contact rows and runs a phone query and an email query per contact id,
 * folding the results into a ContactInfo. getContactPhone reads one number from the first row.
 * Both return empty strings when the Intent has no URI or the query yields no cursor.
 */
package info.obvobex.lib.pois.models

import android.content.Context
import android.content.Intent
import android.provider.ContactsContract

data class ContactInfo(val name: String, val phones: String, val emails: String) {

    companion object {
        /**
         * The name comes from the last row the loop visits.
         */
        fun getContactInfo(context: Context, intent: Intent): ContactInfo {
            val contentResolver = context.contentResolver
            val contactUri = intent.data
            // querying contact data store
            val cursor = contactUri?.let {
                contentResolver.query(
                    it, null, null, null, null
                )
            }

            var name = ""
            var phones = ""
            var emails = ""

            if (contactUri != null && cursor != null) {
                while (cursor.moveToNext()) {
                    // The contact _ID keys the phone and email sub-queries below.
                    val id = cursor
                        .getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))
                    // getColumnIndexOrThrow throws IllegalArgumentException if DISPLAY_NAME is
                    // absent from the result.
                    name = cursor
                        .getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME))
                    // HAS_PHONE_NUMBER is read as text and parsed; the phone query runs only when
                    // it is above zero, while emails are always queried.
                    if (Integer.parseInt(
                            cursor
                                .getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))
                        ) > 0
                    ) {
                        // Query phone numbers
                        val phoneCursor = contentResolver.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", arrayOf(id), null
                        )
                        if (phoneCursor != null) {
                            while (phoneCursor.moveToNext()) {
                                phones += phoneCursor.getString(
                                    phoneCursor.getColumnIndex(
                                        ContactsContract.CommonDataKinds.Phone.NUMBER
                                    )
                                ) + ", "
                            }
                            // Drops the trailing ", " left by the loop: numbers 123 and 456 give
                            // "123, 456, " and become "123, 456". The isNotEmpty check keeps
                            // substring from getting a negative end when no rows came back.
                            if (phones.isNotEmpty())
                                phones = phones.substring(0, phones.length - 2)
                            // Each sub-cursor is closed once its rows have been read.
                            phoneCursor.close()
                        }
                    }
                    // Query email addresses
                    val emailCursor = contentResolver.query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", arrayOf(id), null
                    )
                    if (emailCursor != null) {
                        while (emailCursor.moveToNext()) {
                            emails += emailCursor.getString(
                                emailCursor.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Email.ADDRESS
                                )
                            ) + ", "
                        }
                        // Same trailing-separator trim as for phones.
                        if (emails.isNotEmpty())
                            emails = emails.substring(0, emails.length - 2)
                        emailCursor.close()
                    }
                }
                cursor.close()
            }

            return ContactInfo(name, phones, emails)
        }

        /**
         * Reads the Phone.NUMBER column of the first row only, so the URI must point at rows that
         * carry that column.
         */
        fun getContactPhone(context: Context, intent: Intent): String {
            val contentResolver = context.contentResolver
            val contactUri = intent.data
            // querying contact data store
            val cursor = contactUri?.let { contentResolver.query(it, null, null, null, null) }

            var phone: String = ""

            if (contactUri!=null && cursor!=null) {
                cursor.moveToFirst()
                // column index of the phone number
                phone = cursor.getString(
                    cursor.getColumnIndex(
                        ContactsContract.CommonDataKinds.Phone.NUMBER
                    )
                )
            }
            cursor?.close()

            return phone
        }
    }
}
