/*
 * Handles the confirm button of the user dialog, choosing what to do from the pending
 * UserDialogAction in dialogAction. Each named branch hides the dialog, and every branch except
 * NONE resets the action to NONE before its follow-up step. Because of that order, a follow-up
 * such as registerNewUser or startRegistrationDeviceTransferRequest can set a fresh action and
 * dialog without this handler overwriting them afterwards. The follow-ups are retrying
 * registration, moving on to the next screen, requesting focus on a form field through
 * pendingFocusTarget, opening login, or starting a device transfer. It shares the same Compose
 * state objects as RegisterNewUserOnConfirm and passes them on unchanged.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import com.solrodor.deepfakeapp.IncomingCallReceiver
import com.solrodor.deepfakeapp.PendingRegistrationContinuation

import okhttp3.OkHttpClient

internal class UserDialogActionHandler(
    private val onNavigateNext: () -> Unit,
    private val context: Context,
    private val dialogAction: MutableState<UserDialogAction>,
    private val showDialog: MutableState<Boolean>,
    private val phoneVerificationSucceededAwaitingContinue: MutableState<Boolean>,
    private val confirmedDuplicateNationalId: MutableState<String?>,
    private val nationalIdFieldValue: MutableState<TextFieldValue>,
    private val originalUserData: UserData,
    private val onRequestCriticalPermissions: () -> Unit,
    private val isSaving: MutableState<Boolean>,
    private val phoneVerificationInProgress: MutableState<Boolean>,
    private val pendingRegistrationAfterPermissions: MutableState<Boolean>,
    private val pendingDuplicateConfirmationAfterPermissions: MutableState<Boolean>,
    private val phoneVerificationMessage: MutableState<String>,
    private val registrationPhoneVerificationHttpClient: OkHttpClient,
    private val userData: UserData,
    private val emailFieldValue: MutableState<TextFieldValue>,
    private val phoneFieldValue: MutableState<TextFieldValue>,
    private val dialogTitle: MutableState<String>,
    private val dialogMessage: MutableState<String>,
    private val pendingRegistrationContinuation: MutableState<PendingRegistrationContinuation?>,
    private val deviceDescription: MutableState<String>,
    private val registrationDevicePreferences: SharedPreferences,
    private val onUserLoaded: (UserData) -> Unit,
    private val pendingFocusTarget: MutableState<UserFocusTarget?>,
) : () -> Unit {
    override fun invoke() {
        // dialogAction is read once, when the when starts, so writes made inside a branch do not
        // switch to another branch.
        when (dialogAction.value) {
            UserDialogAction.PHONE_VERIFICATION_SUCCESS -> {
                showDialog.value = false
                dialogAction.value = UserDialogAction.NONE
                // The awaiting-continue flag is cleared before the retry, so registerNewUser
                // starts with it already off.
                phoneVerificationSucceededAwaitingContinue.value = false
                // Resumes registration after the user acknowledges a successful phone
                // verification. It uses the same arguments and duplicate check as the plain
                // confirm callback.
                registerNewUser(
                    prefilledUserData = originalUserData,
                    context = context,
                    onRequestCriticalPermissions = onRequestCriticalPermissions,
                    isSaving = isSaving,
                    phoneVerificationInProgress = phoneVerificationInProgress,
                    pendingRegistrationAfterPermissions = pendingRegistrationAfterPermissions,
                    pendingDuplicateConfirmationAfterPermissions = pendingDuplicateConfirmationAfterPermissions,
                    phoneVerificationMessage = phoneVerificationMessage,
                    registrationPhoneVerificationHttpClient = registrationPhoneVerificationHttpClient,
                    userData = userData,
                    emailFieldValue = emailFieldValue,
                    nationalIdFieldValue = nationalIdFieldValue,
                    phoneFieldValue = phoneFieldValue,
                    dialogTitle = dialogTitle,
                    dialogMessage = dialogMessage,
                    dialogAction = dialogAction,
                    showDialog = showDialog,
                    confirmedDuplicateNationalId = confirmedDuplicateNationalId,
                    pendingRegistrationContinuation = pendingRegistrationContinuation,
                    phoneVerificationSucceededAwaitingContinue = phoneVerificationSucceededAwaitingContinue,
                    deviceDescription = deviceDescription,
                    registrationDevicePreferences = registrationDevicePreferences,
                    onUserLoaded = onUserLoaded,
                    onNavigateNext = onNavigateNext,
                    // A duplicate stays allowed only while the field still holds the confirmed ID
                    allowDuplicateNationalId = confirmedDuplicateNationalId.value ==
                        nationalIdFieldValue.value.text.trim(),
                )
            }
            UserDialogAction.REGISTER_SUCCESS -> {
                showDialog.value = false
                dialogAction.value = UserDialogAction.NONE
                // Navigation runs only after the dialog state is cleared, so the dialog is already
                // hidden when the next screen is requested.
                onNavigateNext()
            }
            UserDialogAction.CONFIRM_REGISTRATION_NATIONAL_ID_DUPLICATE -> {
                // The trimmed ID is stored so that later retries through the other paths can
                // compare against it. For example, confirming with the field at " 123 " stores
                // "123". A later retry then passes allowDuplicateNationalId as true only while the
                // field still trims to "123".
                val nationalId = nationalIdFieldValue.value.text.trim()
                confirmedDuplicateNationalId.value = nationalId
                showDialog.value = false
                dialogAction.value = UserDialogAction.NONE
                // This path passes true directly, instead of comparing, because the ID in the
                // field was confirmed a moment ago.
                registerNewUser(
                    prefilledUserData = originalUserData,
                    context = context,
                    onRequestCriticalPermissions = onRequestCriticalPermissions,
                    isSaving = isSaving,
                    phoneVerificationInProgress = phoneVerificationInProgress,
                    pendingRegistrationAfterPermissions = pendingRegistrationAfterPermissions,
                    pendingDuplicateConfirmationAfterPermissions = pendingDuplicateConfirmationAfterPermissions,
                    phoneVerificationMessage = phoneVerificationMessage,
                    registrationPhoneVerificationHttpClient = registrationPhoneVerificationHttpClient,
                    userData = userData,
                    emailFieldValue = emailFieldValue,
                    nationalIdFieldValue = nationalIdFieldValue,
                    phoneFieldValue = phoneFieldValue,
                    dialogTitle = dialogTitle,
                    dialogMessage = dialogMessage,
                    dialogAction = dialogAction,
                    showDialog = showDialog,
                    confirmedDuplicateNationalId = confirmedDuplicateNationalId,
                    pendingRegistrationContinuation = pendingRegistrationContinuation,
                    phoneVerificationSucceededAwaitingContinue = phoneVerificationSucceededAwaitingContinue,
                    deviceDescription = deviceDescription,
                    registrationDevicePreferences = registrationDevicePreferences,
                    onUserLoaded = onUserLoaded,
                    onNavigateNext = onNavigateNext,
                    allowDuplicateNationalId = true,
                )
            }
            // The three focus branches only record which field should receive focus. Moving the
            // focus is left to whatever observes pendingFocusTarget.
            UserDialogAction.FOCUS_EMAIL -> {
                showDialog.value = false
                dialogAction.value = UserDialogAction.NONE
                pendingFocusTarget.value = UserFocusTarget.EMAIL
            }
            UserDialogAction.FOCUS_NATIONAL_ID -> {
                showDialog.value = false
                dialogAction.value = UserDialogAction.NONE
                pendingFocusTarget.value = UserFocusTarget.NATIONAL_ID
            }
            UserDialogAction.FOCUS_PHONE -> {
                showDialog.value = false
                dialogAction.value = UserDialogAction.NONE
                pendingFocusTarget.value = UserFocusTarget.PHONE
            }
            // Only the context is handed to openLoginForReEnrollment; none of the form state goes
            // with it.
            UserDialogAction.OPEN_LOGIN_FOR_REENROLLMENT -> {
                showDialog.value = false
                dialogAction.value = UserDialogAction.NONE
                openLoginForReEnrollment(context)
            }
            UserDialogAction.PHONE_VERIFICATION_FAILED -> {
                showDialog.value = false
                dialogAction.value = UserDialogAction.NONE
                // The receiver's stored phone-verification state is cleared, tagged with a reason
                // string, before focus is pointed at the phone field so the user can correct the
                // number.
                IncomingCallReceiver.clearPendingPhoneVerificationState(context, "registration_failure_acknowledged")
                pendingFocusTarget.value = UserFocusTarget.PHONE
            }
            UserDialogAction.START_DEVICE_TRANSFER -> {
                showDialog.value = false
                dialogAction.value = UserDialogAction.NONE
                // Only the email and phone fields, isSaving and the dialog state are passed on.
                // Because dialogAction is already NONE at this point, any dialog that this call
                // raises is left as it is by this handler.
                startRegistrationDeviceTransferRequest(
                    isSaving = isSaving,
                    context = context,
                    emailFieldValue = emailFieldValue,
                    phoneFieldValue = phoneFieldValue,
                    dialogAction = dialogAction,
                    dialogTitle = dialogTitle,
                    dialogMessage = dialogMessage,
                    showDialog = showDialog,
                )
            }
            // NONE only hides the dialog, since the action is already NONE. Any other action falls
            // to the empty else branch and leaves the dialog and all state untouched.
            UserDialogAction.NONE -> {
                showDialog.value = false
            }
            else -> {}
        }
    }
}
