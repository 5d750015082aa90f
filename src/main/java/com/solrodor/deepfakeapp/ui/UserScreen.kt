/*
 * Builds the registration form and links its state to handler classes that validate, verify the
 * phone and register. UserScreen keeps every piece of form, dialog and progress state in
 * remembered MutableState objects. It passes those same objects to RegisterNewUserOnConfirm,
 * NextClickHandler, UserDialogActionHandler and DismissUserDialog, so the handlers interact by
 * writing shared state that this screen then draws. One AlertDialog shows whatever title, message
 * and action were last set, a second covers phone verification and a third confirms leaving. A
 * registration paused for critical permissions resumes from an ON_RESUME observer, and a focus
 * target chosen by a dialog is applied only after the dialog closes.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.solrodor.deepfakeapp.CriticalPermissionManager
import com.solrodor.deepfakeapp.IncomingCallReceiver
import com.solrodor.deepfakeapp.PendingRegistrationContinuation
import com.solrodor.deepfakeapp.ui.components.RtlText
import okhttp3.OkHttpClient

/** The registration form's data, hoisted by the activity. */
data class UserData(
    val fullName: String = "",
    val email: String = "",
    val nationalId: String = "",
    val phone: String = ""
)

/** What the confirm button of the registration dialog does next (UserDialogActionHandler). */
enum class UserDialogAction {
    /**
     * NONE is dialogAction's starting value. Like every action except START_DEVICE_TRANSFER, it
     * gets the "לא" dismiss label, and it is not one of the two actions that show a dismiss
     * button.
     */
    NONE,
    START_DEVICE_TRANSFER,
    PHONE_VERIFICATION_SUCCESS,
    PHONE_VERIFICATION_FAILED,
    REGISTER_SUCCESS,
    CONFIRM_REGISTRATION_NATIONAL_ID_DUPLICATE,
    FOCUS_EMAIL,
    FOCUS_NATIONAL_ID,
    FOCUS_PHONE,
    OPEN_LOGIN_FOR_REENROLLMENT
}

/** The field that takes the focus once the dialog is closed. */
enum class UserFocusTarget { EMAIL, NATIONAL_ID, PHONE }

/**
 * The registration form: name, e-mail and its confirmation, national id, mobile phone and the
 * phone's description. "המשך" checks the fields, verifies the phone by a flash call and registers.
 */
@Composable
fun UserScreen(
    userData: UserData,
    onUserDataChange: (UserData) -> Unit,
    originalUserData: UserData?,
    onUserLoaded: (UserData) -> Unit,
    onNavigateNext: () -> Unit,
    onBackToHome: () -> Unit,
    onRequestCriticalPermissions: () -> Unit
) {
    // The same Context reaches the preferences, the permission check, the receiver read and every
    // handler below.
    val context = LocalContext.current
    // Keyed on context so a new Context rereads the preferences. The "device_description" key is
    // read from this file and the object is handed to the description handler and the registration
    // handlers.
    val registrationDevicePreferences = remember(context) {
        context.getSharedPreferences("verifro_registration", Context.MODE_PRIVATE)
    }
    // Remembered so recompositions reuse one client. The same instance goes to
    // RegisterNewUserOnConfirm, NextClickHandler and UserDialogActionHandler.
    val registrationPhoneVerificationHttpClient = remember { OkHttpClient() }

    // TextFieldValue keeps the selection along with the text. The field starts from
    // userData.email, as does the confirmation field, so a prefilled address starts out matching.
    val emailFieldValue = remember { mutableStateOf(TextFieldValue(userData.email)) }
    val confirmEmailFieldValue = remember { mutableStateOf(TextFieldValue(userData.email)) }
    // Only the initial value comes from userData; after that, this state and UserData are updated
    // through NationalIdChangeHandler.
    val nationalIdFieldValue = remember { mutableStateOf(TextFieldValue(userData.nationalId)) }
    // The description lives in preferences rather than in UserData. orEmpty turns a null from
    // getString into an empty field.
    val deviceDescription = remember {
        mutableStateOf(registrationDevicePreferences.getString("device_description", "").orEmpty())
    }
    // On this screen only the full-name field reads this flag, and it shows an error only when the
    // name is blank.
    val showErrors = remember { mutableStateOf(false) }
    val emailMismatchError = remember { mutableStateOf(false) }

    // These four states form the single dialog model. Handlers set the title, message and action
    // and then raise showDialog.
    val dialogTitle = remember { mutableStateOf("") }
    val dialogMessage = remember { mutableStateOf("") }
    val dialogAction = remember { mutableStateOf(UserDialogAction.NONE) }
    val showDialog = remember { mutableStateOf(false) }
    // Holds the national id the user accepted as a duplicate. The resume observer sets it from the
    // trimmed field text, and the national-id and dialog handlers also receive it.
    val confirmedDuplicateNationalId = remember { mutableStateOf<String?>(null) }
    // Consumed and cleared by the LaunchedEffect below once no dialog is showing.
    val pendingFocusTarget = remember { mutableStateOf<UserFocusTarget?>(null) }
    val registrationExitDialogVisible = remember { mutableStateOf(false) }

    // Together with phoneVerificationInProgress, this disables the scaffold's exit action and is
    // read by SaveButtonContent.
    val isSaving = remember { mutableStateOf(false) }
    val phoneVerificationInProgress = remember { mutableStateOf(false) }
    val phoneVerificationMessage = remember { mutableStateOf("") }
    val phoneVerificationSucceededAwaitingContinue = remember { mutableStateOf(false) }
    // Set when registration must wait for permissions. The ON_RESUME observer acts only while this
    // is true.
    val pendingRegistrationAfterPermissions = remember { mutableStateOf(false) }
    val pendingDuplicateConfirmationAfterPermissions = remember { mutableStateOf(false) }
    // A phone verified before the app was closed is kept by the receiver and resumed here.
    val pendingRegistrationContinuation: MutableState<PendingRegistrationContinuation?> = remember {
        // Read from the receiver once, at first composition. A non-null value locks the phone
        // field and shows the change-details button.
        mutableStateOf(IncomingCallReceiver.readPendingRegistrationContinuation(context))
    }
    val phoneFieldValue = remember {
        // A non-blank userData.phone wins. Otherwise the stored number has its first "+972"
        // replaced by "0", so "+972501234567" becomes "0501234567", and with neither value the
        // field starts empty.
        mutableStateOf(TextFieldValue(userData.phone.ifBlank {
            pendingRegistrationContinuation.value?.phoneNumber?.replaceFirst("+972", "0").orEmpty()
        }))
    }

    // Only the email, national-id and phone fields have requesters, matching the three
    // UserFocusTarget values.
    val emailFocusRequester = remember { FocusRequester() }
    val nationalIdFocusRequester = remember { FocusRequester() }
    val phoneFocusRequester = remember { FocusRequester() }

    // Rebuilt on every composition, so it always holds the current userData and callbacks along
    // with the shared state objects.
    val onConfirm = RegisterNewUserOnConfirm(
        isSaving, phoneVerificationInProgress, confirmedDuplicateNationalId, nationalIdFieldValue,
        originalUserData ?: UserData(), context, onRequestCriticalPermissions, pendingRegistrationAfterPermissions,
        pendingDuplicateConfirmationAfterPermissions, phoneVerificationMessage,
        registrationPhoneVerificationHttpClient, userData, emailFieldValue, phoneFieldValue, dialogTitle,
        dialogMessage, dialogAction, showDialog, pendingRegistrationContinuation,
        phoneVerificationSucceededAwaitingContinue, deviceDescription, registrationDevicePreferences,
        onUserLoaded, onNavigateNext
    )
    // The observer is registered once per lifecycleOwner. Through this state it calls the latest
    // onConfirm rather than the one captured at registration.
    val currentOnConfirm by rememberUpdatedState(onConfirm)

    // Registration waiting for the critical permissions goes on when the user comes back with all
    // of them granted.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner, so a new owner disposes this effect and registers a fresh observer.
    DisposableEffect(lifecycleOwner) {
        // Nothing happens unless the event is ON_RESUME, a registration is pending and every
        // critical requirement is granted. Otherwise the pending flag stays set for a later
        // resume.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && pendingRegistrationAfterPermissions.value &&
                CriticalPermissionManager.allCriticalRequirementsGranted(context)
            ) {
                // When the pause happened during a duplicate-id confirmation, the current trimmed
                // national id is recorded as confirmed again before the registration reruns.
                if (pendingDuplicateConfirmationAfterPermissions.value) {
                    confirmedDuplicateNationalId.value = nationalIdFieldValue.value.text.trim()
                }
                currentOnConfirm()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // DisposableEffect runs the returned object's disposal when the key changes or the screen
        // leaves composition.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // Keyed on both values, so a target set while a dialog is open waits until showDialog turns
    // false.
    LaunchedEffect(pendingFocusTarget.value, showDialog.value) {
        if (!showDialog.value) {
            when (pendingFocusTarget.value) {
                UserFocusTarget.EMAIL -> emailFocusRequester.requestFocus()
                UserFocusTarget.NATIONAL_ID -> nationalIdFocusRequester.requestFocus()
                UserFocusTarget.PHONE -> phoneFocusRequester.requestFocus()
                null -> Unit
            }
            // Clearing the target keeps the field from being refocused. The rerun this triggers
            // sees null and does nothing.
            pendingFocusTarget.value = null
        }
    }

    // The exit action only opens the confirmation dialog, and it is disabled while saving or
    // verifying the phone.
    PublicFlowScaffold(
        "הרשמה",
        "יציאה",
        { registrationExitDialogVisible.value = true },
        !isSaving.value && !phoneVerificationInProgress.value,
        PaddingValues(16.dp)
    ) {
        // Forces right-to-left layout for the form whatever the device locale is.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // True while a verified phone waits for continuation. This disables the phone
                // field and shows the note and the change-details button.
                val locked = pendingRegistrationContinuation.value != null
                // The name goes straight into UserData through UserNameChangeHandler, with no
                // separate TextFieldValue state.
                OutlinedTextField(
                    value = userData.fullName,
                    onValueChange = UserNameChangeHandler(onUserDataChange, userData),
                    label = { Text("שם מלא") },
                    isError = showErrors.value && userData.fullName.isBlank(),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = emailFieldValue.value,
                    onValueChange = EmailChangeHandler(onUserDataChange, userData, emailFieldValue, emailMismatchError),
                    label = { Text("דוא\"ל") },
                    isError = emailMismatchError.value,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier.fillMaxWidth().focusRequester(emailFocusRequester)
                )
                // The confirmation value goes only to its own state and the mismatch flag, never
                // into UserData.
                OutlinedTextField(
                    value = confirmEmailFieldValue.value,
                    onValueChange = ConfirmEmailChangeHandler(confirmEmailFieldValue, emailMismatchError),
                    label = RepeatEmailFieldLabel.content,
                    isError = emailMismatchError.value,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier.fillMaxWidth()
                )
                // The message "the e-mail addresses are not identical" appears only while the
                // mismatch flag is set, under both e-mail fields.
                if (emailMismatchError.value) {
                    RtlText("כתובות הדוא\"ל אינן זהות", Modifier.fillMaxWidth())
                }
                // The handler also receives confirmedDuplicateNationalId along with the field
                // state.
                OutlinedTextField(
                    value = nationalIdFieldValue.value,
                    onValueChange = NationalIdChangeHandler(onUserDataChange, userData, nationalIdFieldValue, confirmedDuplicateNationalId),
                    label = NationalIdFieldLabel.content,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth().focusRequester(nationalIdFocusRequester)
                )
                OutlinedTextField(
                    value = phoneFieldValue.value,
                    onValueChange = PhoneChangeHandler(onUserDataChange, userData, phoneFieldValue),
                    label = MobilePhoneFieldLabel.content,
                    enabled = !locked,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    modifier = Modifier.fillMaxWidth().focusRequester(phoneFocusRequester)
                )
                // The handler is given the preferences object together with the description state.
                OutlinedTextField(
                    value = deviceDescription.value,
                    onValueChange = DeviceDescriptionChangeHandler(registrationDevicePreferences, deviceDescription),
                    label = DeviceDescriptionFieldLabel.content,
                    placeholder = DeviceDescriptionFieldPlaceholder.content,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                if (locked) {
                    // Tells the user the phone is already verified and that pressing "המשך"
                    // completes the registration.
                    RtlText("מספר הטלפון כבר אומת. לחץ „המשך” להשלמת ההרשמה.", Modifier.fillMaxWidth())
                    // Disabled while saving, so the continuation is not changed during a save.
                    TextButton(
                        onClick = ClearPendingRegistrationOnDetailsChange(context, pendingRegistrationContinuation),
                        enabled = !isSaving.value,
                        content = ChangeVerifiedDetailsButtonLabel.content
                    )
                }
                // NextClickHandler receives nearly every state object and callback, because it can
                // validate, open dialogs and start verification or registration.
                Button(
                    onClick = NextClickHandler(
                        userData, originalUserData, onNavigateNext, isSaving, phoneVerificationInProgress,
                        showErrors, emailMismatchError, emailFieldValue, confirmEmailFieldValue, phoneFieldValue,
                        nationalIdFieldValue, deviceDescription, dialogTitle, dialogMessage, dialogAction, showDialog,
                        confirmedDuplicateNationalId, context, onRequestCriticalPermissions,
                        pendingRegistrationAfterPermissions, pendingDuplicateConfirmationAfterPermissions,
                        phoneVerificationMessage, registrationPhoneVerificationHttpClient,
                        pendingRegistrationContinuation, phoneVerificationSucceededAwaitingContinue,
                        registrationDevicePreferences, onUserLoaded
                    ),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Both flags are passed so the button content can reflect saving or
                    // verification in progress.
                    SaveButtonContent(isSaving, phoneVerificationInProgress)
                }
            }
        }
    }

    // Hidden while the main dialog is shown, so the progress dialog and a result dialog never
    // stack. Its text is the current phoneVerificationMessage.
    if (phoneVerificationInProgress.value && !showDialog.value) {
        AlertDialog(
            onDismissRequest = KeepRegistrationPhoneVerificationDialogOpen,
            confirmButton = PhoneVerificationProgressEmptyConfirmButton.content,
            title = PhoneVerificationProgressDialogTitle.content,
            text = { RtlText(phoneVerificationMessage.value, Modifier.fillMaxWidth()) }
        )
    }

    if (showDialog.value) {
        // Only these two actions get a dismiss button. Every other action offers just the confirm
        // button, although onDismissRequest still calls DismissUserDialog.
        val dismissible = dialogAction.value == UserDialogAction.CONFIRM_REGISTRATION_NATIONAL_ID_DUPLICATE ||
            dialogAction.value == UserDialogAction.START_DEVICE_TRANSFER
        AlertDialog(
            onDismissRequest = DismissUserDialog(dialogAction, showDialog, confirmedDuplicateNationalId, pendingFocusTarget),
            confirmButton = {
                OutlinedButton(
                    onClick = UserDialogActionHandler(
                        onNavigateNext, context, dialogAction, showDialog, phoneVerificationSucceededAwaitingContinue,
                        confirmedDuplicateNationalId, nationalIdFieldValue, originalUserData ?: UserData(), onRequestCriticalPermissions,
                        isSaving, phoneVerificationInProgress, pendingRegistrationAfterPermissions,
                        pendingDuplicateConfirmationAfterPermissions, phoneVerificationMessage,
                        registrationPhoneVerificationHttpClient, userData, emailFieldValue, phoneFieldValue,
                        dialogTitle, dialogMessage, pendingRegistrationContinuation, deviceDescription,
                        registrationDevicePreferences, onUserLoaded, pendingFocusTarget
                    )
                ) { DialogActionLabel(dialogAction) }
            },
            dismissButton = if (dismissible) {
                {
                    // The dismiss button and outside dismissal use the same DismissUserDialog
                    // arguments, so both paths reset the dialog state alike.
                    OutlinedButton(
                        onClick = DismissUserDialog(dialogAction, showDialog, confirmedDuplicateNationalId, pendingFocusTarget),
                        // Called inside a lambda: passed as the slot itself, the class would lack the
                        // parameters Compose adds to composable function types.
                        content = { UserDialogDismissButtonLabel(dialogAction)(this) }
                    )
                }
            } else null,
            title = { RtlText(dialogTitle.value, Modifier.fillMaxWidth()) },
            text = { RtlText(dialogMessage.value, Modifier.fillMaxWidth()) }
        )
    }

    // Tapping outside only hides this dialog. Its buttons receive onBackToHome and the visibility
    // state.
    if (registrationExitDialogVisible.value) {
        AlertDialog(
            onDismissRequest = { registrationExitDialogVisible.value = false },
            confirmButton = { RegistrationExitDialogButtons(onBackToHome, registrationExitDialogVisible)() },
            text = RegistrationExitDialogText.content,
            containerColor = Color.White
        )
    }
}
