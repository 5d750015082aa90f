/*
 * Wraps a call to registerNewUser as a no-argument callback, so a confirm button can start
 * registering a new user. It holds the screen's shared Compose state and services and passes them
 * on unchanged. It reads only isSaving, phoneVerificationInProgress, the confirmed duplicate ID
 * and the national ID field. registerNewUser receives the same MutableState objects, so anything
 * it writes to them, such as dialog state or progress flags, is visible to the screen.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import com.solrodor.deepfakeapp.PendingRegistrationContinuation

import okhttp3.OkHttpClient

/**
 * originalUserData is passed on as prefilledUserData, and userData is passed separately under its
 * own name.
 */
internal class RegisterNewUserOnConfirm(
    private val isSaving: MutableState<Boolean>,
    private val phoneVerificationInProgress: MutableState<Boolean>,
    private val confirmedDuplicateNationalId: MutableState<String?>,
    private val nationalIdFieldValue: MutableState<TextFieldValue>,
    private val originalUserData: UserData,
    private val context: Context,
    private val onRequestCriticalPermissions: () -> Unit,
    private val pendingRegistrationAfterPermissions: MutableState<Boolean>,
    private val pendingDuplicateConfirmationAfterPermissions: MutableState<Boolean>,
    private val phoneVerificationMessage: MutableState<String>,
    private val registrationPhoneVerificationHttpClient: OkHttpClient,
    private val userData: UserData,
    private val emailFieldValue: MutableState<TextFieldValue>,
    private val phoneFieldValue: MutableState<TextFieldValue>,
    private val dialogTitle: MutableState<String>,
    private val dialogMessage: MutableState<String>,
    private val dialogAction: MutableState<UserDialogAction>,
    private val showDialog: MutableState<Boolean>,
    private val pendingRegistrationContinuation: MutableState<PendingRegistrationContinuation?>,
    private val phoneVerificationSucceededAwaitingContinue: MutableState<Boolean>,
    private val deviceDescription: MutableState<String>,
    private val registrationDevicePreferences: SharedPreferences,
    private val onUserLoaded: (UserData) -> Unit,
    private val onNavigateNext: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // This guard stops double starts. A tap while a save or a phone verification is under way
        // does nothing, so this callback cannot launch a second registration on top of a running
        // one.
        if (!isSaving.value && !phoneVerificationInProgress.value) {
            // allowDuplicateNationalId is true only when the ID that the user already confirmed as
            // a duplicate equals the trimmed field text. For example, a confirmed "123" and a
            // field holding " 123 " give true, but editing the field to "124" gives false. A null
            // confirmation never matches, because the trimmed text is always a non-null String.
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
                allowDuplicateNationalId = confirmedDuplicateNationalId.value ==
                    nationalIdFieldValue.value.text.trim(),
            )
        }
    }
}
