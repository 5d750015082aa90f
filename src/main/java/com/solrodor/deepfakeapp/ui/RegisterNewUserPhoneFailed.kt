/*
 * Handles a failed phone verification during registration. It clears the busy flag, the
 * in-progress flag and the status message, then fills the dialog with a fixed Hebrew title and
 * message and the PHONE_VERIFICATION_FAILED action.
 */
package com.solrodor.deepfakeapp.ui

import kotlinx.coroutines.CoroutineScope

// Registration step: resets the verification state and shows the phone verification failure dialog.
internal class RegisterNewUserPhoneFailed(
    private val isSaving: androidx.compose.runtime.MutableState<Boolean>,
    private val phoneVerificationInProgress: androidx.compose.runtime.MutableState<Boolean>,
    private val phoneVerificationMessage: androidx.compose.runtime.MutableState<String>,
    private val dialogTitle: androidx.compose.runtime.MutableState<String>,
    private val dialogMessage: androidx.compose.runtime.MutableState<String>,
    private val dialogAction: androidx.compose.runtime.MutableState<UserDialogAction>,
    private val showDialog: androidx.compose.runtime.MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        isSaving.value = false
        phoneVerificationInProgress.value = false
        phoneVerificationMessage.value = ""
        dialogTitle.value = "אימות מספר טלפון נכשל"
        dialogMessage.value = "אימות מספר הטלפון לא הושלם. נסה שוב."
        dialogAction.value = UserDialogAction.PHONE_VERIFICATION_FAILED
        // showDialog is set only after the title, message and action, so the dialog is raised with
        // all three already in place.
        showDialog.value = true
    }
}
