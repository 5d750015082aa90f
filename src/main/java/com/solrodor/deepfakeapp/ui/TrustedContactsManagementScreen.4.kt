/*
 * Reduces two kinds of contact lists to entries that have a trimmed name and a normalized phone
 * number, for trusted-contact management: rows read from the device phone book through the
 * Contacts provider, and server-supplied selectable contacts. Both paths test one search query
 * twice, once as name text through normalizeContactName and once as digits through normalizePhone.
 * Both then deduplicate by normalized phone. normalizePhone is the shared key for matching,
 * deduplication and the mobile-number check. The remaining functions are one-line setters that
 * write into Compose MutableState holders owned by the caller.
 */
package com.solrodor.deepfakeapp.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.ContactsContract
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.solrodor.deepfakeapp.network.ProfileTrustedContactDto
import com.solrodor.deepfakeapp.network.SelectableContactResponse

/**
 * Trims each name and normalizes each phone before filtering, so blank checks and matches run on
 * cleaned values; distinctBy then keeps the first entry for each phone number.
 */
internal fun sanitizeSelectableContactsForManagement(
    contacts: List<SelectableContactResponse>,
    query: String
): List<SelectableContactResponse> {
    // A text-only query such as "Dana" has no digits and yields an empty normalizedQuery, so only
    // the name match can select entries.
    val normalizedQuery = normalizePhone(query)
    val queryLower = normalizeContactName(query)

    return contacts
        .map {
            it.copy(
                contact_name = it.contact_name.trim(),
                phone_number = normalizePhone(it.phone_number)
            )
        }
        .filter {
            it.contact_name.isNotBlank() && it.phone_number.isNotBlank()
        }
        .filter {
            // The isNotBlank guard on the phone test is required because contains("") is true for
            // every number; without it, any name-only query would match everything.
            queryLower.isBlank() ||
                    normalizeContactName(it.contact_name).contains(queryLower) ||
                    normalizedQuery.isNotBlank() && it.phone_number.contains(normalizedQuery)
        }
        .distinctBy { normalizePhone(it.phone_number) }
}

/**
 * Uses the same matching rule as the selectable-contact filter; a null contact name counts as
 * empty and can only match through the phone test.
 */
private fun trustedContactMatchesQuery(
    contact: ProfileTrustedContactDto,
    query: String
): Boolean {
    val q = normalizeContactName(query)
    val phoneQ = normalizePhone(query)
    if (q.isBlank()) return true
    return normalizeContactName(contact.contact_name.orEmpty()).contains(q) ||
            phoneQ.isNotBlank() && normalizePhone(contact.phone_number).contains(phoneQ)
}

// Keeps only digits and turns 972-prefixed or bare 5xxxxxxxx numbers into the local 0-prefixed form.
internal fun normalizePhone(phone: String): String {
    // Worked example: "+972 50-123-4567" gives the digits "972501234567", which becomes
    // "0501234567"; "501234567" (9 digits) also becomes "0501234567"; "050-1234567" stays
    // "0501234567".
    var digits = phone.filter { it.isDigit() }

    // The length floor keeps short digit strings that happen to begin with 972 from being
    // rewritten.
    if (digits.startsWith("972") && digits.length >= 11) {
        digits = "0" + digits.removePrefix("972")
    } else if (digits.startsWith("5") && digits.length == 9) {
        digits = "0$digits"
    }

    return digits
}

/**
 * Regex.matches needs the whole string to fit, so only 10 digits starting with 05 after
 * normalization pass: "+972 50 123 4567" is true, "03-1234567" is false.
 */
internal fun isMobilePhone(phone: String): Boolean {
    val clean = normalizePhone(phone)
    return Regex("05\\d{8}").matches(clean)
}

/**
 * Returns true when any one of the six Build properties contains its marker text, ignoring case.
 */
internal fun isEmulator(): Boolean {
    return Build.FINGERPRINT.contains("generic", ignoreCase = true) ||
            Build.MODEL.contains("Emulator", ignoreCase = true) ||
            Build.MANUFACTURER.contains("Genymotion", ignoreCase = true) ||
            Build.BRAND.contains("generic", ignoreCase = true) ||
            Build.DEVICE.contains("generic", ignoreCase = true) ||
            Build.PRODUCT.contains("sdk", ignoreCase = true)
}

/**
 * Without READ_CONTACTS this returns an empty list instead of querying. The Phone table holds one
 * row per phone number, so a contact with two numbers can produce two entries.
 */
internal fun readPhoneContacts(
    context: Context,
    query: String,
): List<SelectableContactResponse> {
    val permission = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.READ_CONTACTS
    )

    if (permission != PackageManager.PERMISSION_GRANTED) {
        Log.w("TRUSTED_CONTACTS_DEBUG", "READ_CONTACTS permission not granted")
        return emptyList()
    }

    val result = mutableListOf<SelectableContactResponse>()
    val queryPhone = normalizePhone(query)
    val queryLower = normalizeContactName(query)

    val projection = arrayOf(
        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
        ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY,
        ContactsContract.CommonDataKinds.Phone.NUMBER,
        ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
    )

    var totalRows = 0
    var skippedNoName = 0
    var skippedNoPhone = 0
    var matchedQuery = 0

    // Rows come sorted by display name; a null cursor skips the loop and returns an empty list,
    // with all counters logged as zero.
    val cursor = context.contentResolver.query(
        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
        projection,
        null,
        null,
        "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} ASC"
    )

    cursor?.use {
        // getColumnIndex returns -1 for a missing column, so every read below is guarded and falls
        // back to "0", the contact id or an empty string.
        val contactIdIndex = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
        val rawIdIndex = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID)
        val nameIndex = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
        val primaryNameIndex =
            it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY)
        val phoneIndex = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
        val normalizedPhoneIndex =
            it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER)

        while (it.moveToNext()) {
            totalRows++

            val contactId = if (contactIdIndex >= 0) {
                it.getLong(contactIdIndex).toString()
            } else {
                "0"
            }

            val rawContactId = if (rawIdIndex >= 0) {
                it.getLong(rawIdIndex).toString()
            } else {
                contactId
            }

            val displayName1 = if (nameIndex >= 0) {
                it.getString(nameIndex).orEmpty()
            } else {
                ""
            }

            val displayName2 = if (primaryNameIndex >= 0) {
                it.getString(primaryNameIndex).orEmpty()
            } else {
                ""
            }

            // DISPLAY_NAME is preferred; DISPLAY_NAME_PRIMARY is used only when the first is
            // blank.
            val realName = displayName1.ifBlank { displayName2 }.trim()

            val phone = if (phoneIndex >= 0) {
                it.getString(phoneIndex).orEmpty()
            } else {
                ""
            }

            val normalizedPhone = if (normalizedPhoneIndex >= 0) {
                it.getString(normalizedPhoneIndex).orEmpty()
            } else {
                ""
            }

            // NUMBER is preferred and NORMALIZED_NUMBER is the fallback. Either one goes through
            // normalizePhone, so an E.164 value like +972501234567 becomes 0501234567.
            val realPhone = normalizePhone(phone.ifBlank { normalizedPhone })

            if (realName.isBlank()) {
                skippedNoName++
                continue
            }

            if (realPhone.isBlank()) {
                skippedNoPhone++
                continue
            }

            val realNameLower = normalizeContactName(realName)

            // Same rule as the other filters; the isNotBlank guard keeps a name-only query from
            // matching every phone.
            val matches =
                queryLower.isBlank() ||
                        realNameLower.contains(queryLower) ||
                        queryPhone.isNotBlank() && realPhone.contains(queryPhone)

            if (!matches) continue

            // The device id joins contact id, raw contact id and normalized phone, for example
            // "12_34_0501234567", so two numbers on one contact get different ids.
            matchedQuery++

            result.add(
                SelectableContactResponse(
                    contact_device_id = "${contactId}_${rawContactId}_${realPhone}",
                    contact_name = realName,
                    phone_number = realPhone
                )
            )
        }
    }

    Log.d(
        "TRUSTED_CONTACTS_DEBUG",
        "Contacts loaded total=$totalRows matched=$matchedQuery returned=${result.size} skippedNoName=$skippedNoName skippedNoPhone=$skippedNoPhone query='$query'"
    )

    // Deduplication keeps the first row for each phone in cursor order. The result is then sorted
    // again by normalized name, since normalizing can change the provider's order.
    return result
        .distinctBy {
            normalizePhone(it.phone_number)
        }
        .sortedBy {
            normalizeContactName(it.contact_name)
        }
}

/**
 * Writing state.value makes Compose recompose every reader of that state; the setters below follow
 * the same pattern for their own state types.
 */
internal fun setSearchQuery(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setPhoneQuery(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSelectableContacts(
    state: MutableState<List<SelectableContactResponse>>,
    contacts: List<SelectableContactResponse>
) {
    state.value = contacts
}

private fun setTrustedContacts(
    state: MutableState<List<ProfileTrustedContactDto>>,
    contacts: List<ProfileTrustedContactDto>
) {
    state.value = contacts
}

internal fun setSelectedContact(
    state: MutableState<ProfileTrustedContactDto?>,
    contact: ProfileTrustedContactDto?
) {
    state.value = contact
}

private fun setNameFilter(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPhoneFilter(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setStatusText(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setDialogText(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun setPendingContact(
    state: MutableState<SelectableContactResponse?>,
    contact: SelectableContactResponse?
) {
    state.value = contact
}

internal fun setInputName(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setInputPhone(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setInputNote(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setInputExtra(state: MutableState<String>, value: String) {
    state.value = value
}
