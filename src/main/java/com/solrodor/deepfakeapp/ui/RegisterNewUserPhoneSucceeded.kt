/*
 * Handles a successful phone verification. The continuation held in a shared Ref is published to
 * Compose state, and the busy flag, in-progress flag and message are cleared.
 * phoneVerificationSucceededAwaitingContinue is raised, then a fixed Hebrew dialog with the
 * PHONE_VERIFICATION_SUCCESS action is shown.
 */
package com.solrodor.deepfakeapp.ui

import com.solrodor.deepfakeapp.PendingRegistrationContinuation

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

// Registration step: keeps the pending continuation and shows the phone verification success dialog.
internal class RegisterNewUserPhoneSucceeded(
    private val activeContinuation: Ref.ObjectRef<PendingRegistrationContinuation?>,
    private val pendingRegistrationContinuation: androidx.compose.runtime.MutableState<PendingRegistrationContinuation?>,
    private val isSaving: androidx.compose.runtime.MutableState<Boolean>,
    private val phoneVerificationInProgress: androidx.compose.runtime.MutableState<Boolean>,
    private val phoneVerificationMessage: androidx.compose.runtime.MutableState<String>,
    private val phoneVerificationSucceededAwaitingContinue: androidx.compose.runtime.MutableState<Boolean>,
    private val dialogTitle: androidx.compose.runtime.MutableState<String>,
    private val dialogMessage: androidx.compose.runtime.MutableState<String>,
    private val dialogAction: androidx.compose.runtime.MutableState<UserDialogAction>,
    private val showDialog: androidx.compose.runtime.MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The Ref's element is read when invoke runs, not at construction, so the latest value is
        // published; a null element clears the pending state.
        pendingRegistrationContinuation.value = activeContinuation.element
        isSaving.value = false
        phoneVerificationInProgress.value = false
        phoneVerificationMessage.value = ""
        // The failure path never raises this flag. RegisterNewUserCompleted lowers it again.
        phoneVerificationSucceededAwaitingContinue.value = true
        dialogTitle.value = "אימות מספר הטלפון הושלם"
        dialogMessage.value = "מספר הטלפון אומת בהצלחה."
        dialogAction.value = UserDialogAction.PHONE_VERIFICATION_SUCCESS
        // Set last, after the title, message and action are in place.
        showDialog.value = true
    }
}
