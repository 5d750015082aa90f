/*
 * Checks the typed phone number when confirm is clicked. The input is normalized through crypto
 * and must appear in the eligible list. On a match it hides the add dialog and stores the
 * normalized number in enrollmentConfirmPhone. Otherwise it flags the dialog to reopen, hides it
 * and sets a Hebrew error message.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.WhatsAppAccountCrypto

internal class ConfirmEnrollmentAction(
    private val rowScope: RowScope,
    private val crypto: WhatsAppAccountCrypto,
    private val phoneInput: MutableState<String>,
    private val eligibleWhatsAppPhones: MutableState<List<String>>,
    private val reopenAddDialogAfterError: MutableState<Boolean>,
    private val showAddDialog: MutableState<Boolean>,
    private val errorMessage: MutableState<String>,
    private val enrollmentConfirmPhone: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Only numbers eligible for enrollment can be confirmed; anything else shows an error and reopens the dialog.
        val candidate = runCatching {
            crypto.normalizeWhatsAppPhone(getPhoneInput(phoneInput))
        }.getOrNull()
        // The match uses the normalized form, so the eligible list must hold numbers in that same
        // form for any match to succeed.
        if (candidate == null || candidate !in getEligibleWhatsAppPhones(eligibleWhatsAppPhones)) {
            setReopenAddDialogAfterError(reopenAddDialogAfterError, true)
            setShowAddDialog(showAddDialog, false)
            setErrorMessage(
                errorMessage,
                "ניתן לבחור רק מתוך מספרי ה־WhatsApp הזמינים לאימות. אם מספר ה־WhatsApp אינו מותקן במכשיר זה, יש להוסיף אותו תחילה למכשיר"
            )
            return
        }
        setShowAddDialog(showAddDialog, false)
        // What is stored is the normalized candidate, not the raw text the user typed.
        setEnrollmentConfirmPhone(enrollmentConfirmPhone, candidate)
    }

}
