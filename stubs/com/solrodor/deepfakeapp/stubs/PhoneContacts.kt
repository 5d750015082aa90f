// Stand-in for the phone's address book (the system contacts provider, which Robolectric lacks):
// a provider on the contacts authority that answers the phone-numbers query with the rows a test
// puts in [contacts], as the contacts provider would. It only reads.
package com.solrodor.deepfakeapp.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import org.robolectric.Robolectric

class PhoneContacts : ContentProvider() {
    /** The address book's phone rows: display name to number as typed in the address book. */
    val contacts = mutableListOf<Pair<String, String>>()

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val columns = projection ?: arrayOf(Phone.CONTACT_ID, Phone.RAW_CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER)
        return MatrixCursor(columns).apply {
            contacts.forEachIndexed { index, (name, number) ->
                addRow(columns.map { column ->
                    when (column) {
                        Phone.CONTACT_ID, Phone.RAW_CONTACT_ID -> index + 1L
                        Phone.DISPLAY_NAME -> name
                        Phone.NUMBER -> number
                        else -> null
                    }
                })
            }
        }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        /** Registers the address book for this run and returns it. */
        fun install(vararg rows: Pair<String, String>): PhoneContacts =
            Robolectric.setupContentProvider(PhoneContacts::class.java, ContactsContract.AUTHORITY).apply { contacts += rows }
    }
}
