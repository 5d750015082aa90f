/*
 * Runs when Next is pressed on the registration form. It ignores presses while a save or phone
 * verification is running, validates the form, then builds a trimmed snapshot of the entered
 * details. With no original user data, it hands the form, dialog, permission and verification
 * states to registerNewUser. Otherwise it only compares the snapshot with the trimmed original: an
 * unchanged form navigates on, and a changed one is refused with a dialog.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.solrodor.deepfakeapp.PendingRegistrationContinuation
import okhttp3.OkHttpClient

/**
 * The MutableState objects themselves are passed downstream, not their values, so writes made by
 * validateForm and registerNewUser land in the states this screen holds.
 */
internal class NextClickHandler(
    private val userData: UserData,
    private val originalUserData: UserData?,
    private val onNavigateNext: () -> Unit,
    private val isSavingState: MutableState<Boolean>,
    private val phoneVerificationInProgressState: MutableState<Boolean>,
    private val showErrorsState: MutableState<Boolean>,
    private val emailMismatchErrorState: MutableState<Boolean>,
    private val emailFieldValueState: MutableState<TextFieldValue>,
    private val confirmEmailFieldValueState: MutableState<TextFieldValue>,
    private val phoneFieldValueState: MutableState<TextFieldValue>,
    private val nationalIdFieldValueState: MutableState<TextFieldValue>,
    private val deviceDescriptionState: MutableState<String>,
    private val dialogTitleState: MutableState<String>,
    private val dialogMessageState: MutableState<String>,
    private val dialogActionState: MutableState<UserDialogAction>,
    private val showDialogState: MutableState<Boolean>,
    private val confirmedDuplicateNationalIdState: MutableState<String?>,
    private val context: Context,
    private val onRequestCriticalPermissions: () -> Unit,
    private val pendingRegistrationAfterPermissionsState: MutableState<Boolean>,
    private val pendingDuplicateConfirmationAfterPermissionsState: MutableState<Boolean>,
    private val phoneVerificationMessageState: MutableState<String>,
    private val registrationPhoneVerificationHttpClient: OkHttpClient,
    private val pendingRegistrationContinuationState: MutableState<PendingRegistrationContinuation?>,
    private val phoneVerificationSucceededAwaitingContinueState: MutableState<Boolean>,
    private val registrationDevicePreferences: SharedPreferences,
    private val onUserLoaded: (UserData) -> Unit
) : () -> Unit {

    override fun invoke() {
        // Guards against repeated presses: while saving or verifying, a second tap returns at once
        // and does not start another run.
        if (isSavingState.value || phoneVerificationInProgressState.value) return
        Log.d("FLOW","NEXT CLICKED")
        // A false result stops the click here, with nothing saved and no navigation.
        if (!validateForm(
                userData,
                originalUserData,
                showErrorsState,
                emailMismatchErrorState,
                emailFieldValueState,
                confirmEmailFieldValueState,
                phoneFieldValueState,
                nationalIdFieldValueState,
                deviceDescriptionState,
                dialogTitleState,
                dialogMessageState,
                dialogActionState,
                showDialogState
            )
        ) return

        val currentUser = userData.copy(
            fullName = userData.fullName.trim(),
            email = emailFieldValueState.value.text.trim(),
            phone = phoneFieldValueState.value.text.trim(),
            nationalId = nationalIdFieldValueState.value.text.trim()
        )

        // This is null only when originalUserData is null, and that null selects the registration
        // branch below.
        val original = originalUserData?.copy(
            fullName = originalUserData.fullName.trim(),
            email = originalUserData.email.trim(),
            phone = originalUserData.phone.trim(),
            nationalId = originalUserData.nationalId.trim()
        )

        Log.d("UPDATE_FLOW", "ORIGINAL: $original")
        Log.d("UPDATE_FLOW", "CURRENT: $currentUser")

        if (original == null) {
            // userData is passed as it is, not the trimmed currentUser.
            registerNewUser(
                prefilledUserData = originalUserData,
                context = context,
                onRequestCriticalPermissions = onRequestCriticalPermissions,
                isSaving = isSavingState,
                phoneVerificationInProgress = phoneVerificationInProgressState,
                pendingRegistrationAfterPermissions = pendingRegistrationAfterPermissionsState,
                pendingDuplicateConfirmationAfterPermissions = pendingDuplicateConfirmationAfterPermissionsState,
                phoneVerificationMessage = phoneVerificationMessageState,
                registrationPhoneVerificationHttpClient = registrationPhoneVerificationHttpClient,
                userData = userData,
                emailFieldValue = emailFieldValueState,
                nationalIdFieldValue = nationalIdFieldValueState,
                phoneFieldValue = phoneFieldValueState,
                dialogTitle = dialogTitleState,
                dialogMessage = dialogMessageState,
                dialogAction = dialogActionState,
                showDialog = showDialogState,
                confirmedDuplicateNationalId = confirmedDuplicateNationalIdState,
                pendingRegistrationContinuation = pendingRegistrationContinuationState,
                phoneVerificationSucceededAwaitingContinue = phoneVerificationSucceededAwaitingContinueState,
                deviceDescription = deviceDescriptionState,
                registrationDevicePreferences = registrationDevicePreferences,
                onUserLoaded = onUserLoaded,
                onNavigateNext = onNavigateNext,
                // The user already confirmed this national ID as a duplicate
                allowDuplicateNationalId =
                    confirmedDuplicateNationalIdState.value ==
                            nationalIdFieldValueState.value.text.trim()
            )
        } else {
            // Compared with ==, so after trimming, only real edits such as a changed phone number
            // take the refusal branch.
            if (currentUser == original) {
                onNavigateNext()
            } else {
                // The dialog says the changes were not saved, and nothing from currentUser is
                // written anywhere.
                dialogTitleState.value = "הרישום כבר הושלם"
                dialogMessageState.value =
                    "לאחר השלמת הרישום ניתן לשנות פרטים אישיים רק לאחר התחברות לחשבון. השינויים שהוזנו כאן לא נשמרו."
                dialogActionState.value = UserDialogAction.REGISTER_SUCCESS
                showDialogState.value = true
            }
        }
    }
}
