/*
 * Turns a contact URI carried in an Intent into a ContactInfo by querying the contacts provider.
 * getContactInfo reads the display name and ID from each row of that URI, then runs separate phone
 * and email queries keyed by the ID and joins their results with ", ". getContactPhone instead
 * reads one number column straight from the URI's first row.
 */
package info.obvobex.lib.jobs.models

import android.content.Context
import android.content.Intent
import android.provider.ContactsContract

data class ContactInfo(val name: String, val phones: String, val emails: String) {
    companion object {
        fun getContactInfo(context: Context, intent: Intent): ContactInfo {
            val contentResolver = context.contentResolver
            val uri = intent.data
            val cursor = uri?.let { contentResolver.query(it, null, null, null, null) }
            var phone = ""
            var email = ""
            var name = ""
            // When the Intent has no data URI or the query returns no cursor, all three fields
            // stay empty strings.
            if (uri != null && cursor != null) {
                while (cursor.moveToNext()) {
                    val ids = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))
                    name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME))
                    // Phone rows are queried only when the contact reports HAS_PHONE_NUMBER above
                    // zero, while email rows are always queried.
                    if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                        val pCur = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", arrayOf(ids), null)
                        if (pCur != null) {
                            while (pCur.moveToNext()) { phone += pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) + ", " }
                            // Drops the final ", " separator, so numbers "1" and "2" end as "1,
                            // 2".
                            if (phone.isNotEmpty()) phone = phone.substring(0, phone.length - 2)
                            pCur.close()
                        }
                    }
                    val emailCur = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", arrayOf(ids), null)
                    if (emailCur != null) {
                        while (emailCur.moveToNext()) email += emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS)) + ", "
                        if (email.isNotEmpty()) email = email.substring(0, email.length - 2)
                        emailCur.close()
                    }
                }
                cursor.close()
            } else name = ""
            return ContactInfo(name, phone.toString(), email.toString())
        }

        /**
         * Expects the URI's row to carry a Phone.NUMBER column. It returns "" when the URI or
         * cursor is null.
         */
        fun getContactPhone(context: Context, intent: Intent): String {
            val contentResolver = context.contentResolver
            val uri = intent.data
            var phone = ""
            if (uri != null) {
                val cursor = contentResolver.query(uri, null, null, null, null)
                if (cursor != null) {
                    cursor.moveToFirst()
                    phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                }
                cursor?.close()
            }
            return phone
        }
    }
}
