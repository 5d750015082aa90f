/*
 * Runs new-user registration from the form. validateForm checks the fields locally.
 * registerNewUser does the server work on an IO coroutine and writes every result back into the
 * caller's Compose state on the main thread. One call to registerNewUser either starts phone
 * verification or sends register-full, never both. The first call runs the precheck and
 * device-transfer check, starts the flash-call verification and polls for the continuation the
 * call receiver stores. A later call with the same phone finds that continuation and goes straight
 * to register-full. Small helpers pull code and message fields out of JSON error bodies.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Patterns
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.solrodor.deepfakeapp.CriticalPermissionManager
import com.solrodor.deepfakeapp.IncomingCallReceiver
import com.solrodor.deepfakeapp.PendingRegistrationContinuation
import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import com.solrodor.deepfakeapp.network.ApiClient
import com.solrodor.deepfakeapp.network.RegisterFullRequest
import com.solrodor.deepfakeapp.network.RegisterPrecheckRequest
import com.solrodor.deepfakeapp.network.RegistrationDeviceTransferRequest
import com.solrodor.deepfakeapp.network.StartRegistrationPhoneVerificationRequest
import com.solrodor.deepfakeapp.security.CryptoManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject

/** The phone number the registration flash call goes to, as the server answered it. */
internal data class RegistrationPhoneVerificationStartResult(val phoneNumber: String)

/**
 * Checks the registration form before anything is sent. On the first failing field it shows a
 * dialog whose action moves the focus to that field.
 */
internal fun validateForm(
    userData: UserData,
    originalUserData: UserData?,
    showErrors: MutableState<Boolean>,
    emailMismatchError: MutableState<Boolean>,
    emailFieldValue: MutableState<TextFieldValue>,
    confirmEmailFieldValue: MutableState<TextFieldValue>,
    phoneFieldValue: MutableState<TextFieldValue>,
    nationalIdFieldValue: MutableState<TextFieldValue>,
    deviceDescription: MutableState<String>,
    dialogTitle: MutableState<String>,
    dialogMessage: MutableState<String>,
    dialogAction: MutableState<UserDialogAction>,
    showDialog: MutableState<Boolean>
): Boolean {
    /**
     * The email is trimmed once here and used for both the format check and the confirmation
     * comparison.
     */
    val email = emailFieldValue.value.text.trim()
    /**
     * Checks run in a fixed order: name, email format, email match, national id, phone. Only the
     * first failure is reported. With a blank name and a bad email, only the name message appears,
     * with action NONE.
     */
    val (message, action) = when {
        userData.fullName.isBlank() -> "יש להזין שם מלא" to UserDialogAction.NONE
        !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> "כתובת הדוא\"ל אינה תקינה" to UserDialogAction.FOCUS_EMAIL
        !email.equals(confirmEmailFieldValue.value.text.trim(), ignoreCase = true) -> {
            emailMismatchError.value = true
            "כתובות הדוא\"ל אינן זהות" to UserDialogAction.FOCUS_EMAIL
        }
        // Exactly nine digits after trimming, with no other rule. "123456789" passes, while
        // "12345678" and "12345678a" fail.
        !nationalIdFieldValue.value.text.trim().matches(Regex("\\d{9}")) ->
            "תעודת זהות חייבת להכיל 9 ספרות" to UserDialogAction.FOCUS_NATIONAL_ID
        !isMobilePhone(phoneFieldValue.value.text) ->
            "מספר הטלפון חייב להתחיל ב־05 ולהכיל בדיוק 10 ספרות" to UserDialogAction.FOCUS_PHONE
        else -> {
            // Success returns from inside the when, so none of the dialog writes below run.
            showErrors.value = false
            return true
        }
    }
    /**
     * The failure path turns on field errors and opens a dialog whose action tells the caller
     * where to move focus.
     */
    showErrors.value = true
    dialogTitle.value = "שגיאה"
    dialogMessage.value = message
    dialogAction.value = action
    showDialog.value = true
    return false
}

/**
 * Registers the user: the critical permissions first, then the duplicate and device-transfer
 * checks, the phone check by flash call and, once the receiver kept the continuation of the
 * verified phone, register-full.
 */
internal fun registerNewUser(
    prefilledUserData: UserData?,
    context: Context,
    onRequestCriticalPermissions: () -> Unit,
    isSaving: MutableState<Boolean>,
    phoneVerificationInProgress: MutableState<Boolean>,
    pendingRegistrationAfterPermissions: MutableState<Boolean>,
    pendingDuplicateConfirmationAfterPermissions: MutableState<Boolean>,
    phoneVerificationMessage: MutableState<String>,
    registrationPhoneVerificationHttpClient: OkHttpClient,
    userData: UserData,
    emailFieldValue: MutableState<TextFieldValue>,
    nationalIdFieldValue: MutableState<TextFieldValue>,
    phoneFieldValue: MutableState<TextFieldValue>,
    dialogTitle: MutableState<String>,
    dialogMessage: MutableState<String>,
    dialogAction: MutableState<UserDialogAction>,
    showDialog: MutableState<Boolean>,
    confirmedDuplicateNationalId: MutableState<String?>,
    pendingRegistrationContinuation: MutableState<PendingRegistrationContinuation?>,
    phoneVerificationSucceededAwaitingContinue: MutableState<Boolean>,
    deviceDescription: MutableState<String>,
    registrationDevicePreferences: SharedPreferences,
    onUserLoaded: (UserData) -> Unit,
    onNavigateNext: () -> Unit,
    allowDuplicateNationalId: Boolean,
) {
    // The permission gate records two things before returning without any network call: that
    // registration should resume, and whether the duplicate national id was already confirmed. The
    // caller can then repeat the call with the same flag once permissions are granted.
    if (!CriticalPermissionManager.allCriticalRequirementsGranted(context)) {
        pendingRegistrationAfterPermissions.value = true
        pendingDuplicateConfirmationAfterPermissions.value = allowDuplicateNationalId
        onRequestCriticalPermissions()
        return
    }
    // Both pending flags are cleared once permissions are in place, so a later permission grant
    // does not start registration a second time.
    pendingRegistrationAfterPermissions.value = false
    pendingDuplicateConfirmationAfterPermissions.value = false
    isSaving.value = true
    // The email is lowercased here, although validateForm only compared it ignoring case. The
    // phone goes through the same normalisation the server calls use below.
    val email = emailFieldValue.value.text.trim().lowercase()
    val nationalId = nationalIdFieldValue.value.text.trim()
    val phone = normalizePhoneForLoginVerification(phoneFieldValue.value.text)
    // A stored continuation is reused only if its phone equals the normalised form phone. If the
    // user edits the phone, this attempt starts a new verification. The Ref holder lets the
    // coroutine and the main-thread handlers read and change the same value.
    val activeContinuation = Ref.ObjectRef<PendingRegistrationContinuation?>()
    activeContinuation.element = pendingRegistrationContinuation.value?.takeIf { it.phoneNumber == phone }
    // Set only after the pending verification state has been saved, so the failure handler can
    // tell whether this attempt left such state behind.
    val phoneVerificationStartedInThisAttempt = Ref.BooleanRef()

    // The coroutine is not tied to any lifecycle and runs to its end even if the screen is gone.
    // Every write to Compose state goes through withContext(Dispatchers.Main).
    CoroutineScope(Dispatchers.IO).launch {
        try {
            val api = ApiClient.getApiService(context)
            // The key pair is created if needed before its public key is read. The device identity
            // is derived with the phone being registered.
            CryptoManager.generateKeyPairIfNeeded()
            val publicKey = CryptoManager.getPublicKey()
            val deviceIdentity = DeviceIdentityProvider.getDeviceIdentity(context = context, phoneNumber = phone)

            // With no continuation, this branch runs precheck, transfer check and verification,
            // and every path through it ends the coroutine, so register-full is never reached in
            // the same call.
            if (activeContinuation.element == null) {
                val precheck = api.precheckRegistration(
                    RegisterPrecheckRequest(
                        email = email,
                        phone_number = phone,
                        national_id = nationalId,
                        device_id = deviceIdentity.deviceId,
                        allow_duplicate_national_id = allowDuplicateNationalId
                    )
                )
                // The code is taken from the body or, failing that, from the JSON error body. A
                // duplicate national id leads to a confirm dialog and a registered email leads to
                // focus on the email field. Any other code throws, which sends the message to the
                // catch block. For example, an error body with code EMAIL_ALREADY_REGISTERED and
                // no usable body gives FOCUS_EMAIL.
                if (!precheck.isSuccessful || precheck.body()?.success != true) {
                    val error = precheck.errorBody()?.string().orEmpty()
                    val action = when (precheck.body()?.code ?: registrationErrorField(error, "code")) {
                        "NATIONAL_ID_ALREADY_REGISTERED" -> UserDialogAction.CONFIRM_REGISTRATION_NATIONAL_ID_DUPLICATE
                        "EMAIL_ALREADY_REGISTERED" -> UserDialogAction.FOCUS_EMAIL
                        else -> throw IllegalStateException(precheck.body()?.message ?: registrationErrorMessage(error))
                    }
                    withContext(Dispatchers.Main) {
                        isSaving.value = false
                        dialogTitle.value = if (action == UserDialogAction.FOCUS_EMAIL) "שגיאה" else "תעודת הזהות כבר רשומה"
                        // The message comes from the body first, then from the error JSON, then
                        // from fixed text chosen by the action.
                        dialogMessage.value = precheck.body()?.message ?: registrationErrorField(error, "message")
                            ?: if (action == UserDialogAction.FOCUS_EMAIL) "כתובת הדוא\"ל כבר רשומה במערכת."
                            else "תעודת הזהות שהזנת כבר רשומה במערכת. האם להמשיך בהרשמה?"
                        dialogAction.value = action
                        showDialog.value = true
                    }
                    return@launch
                }

                // A phone that already belongs to another device is offered a device transfer.
                val transfer = api.checkRegistrationDeviceTransfer(
                    RegistrationDeviceTransferRequest(email = email, phone_number = phone, device_id = deviceIdentity.deviceId)
                )
                val transferBody = transfer.body()
                // A transfer dialog is shown when the check failed or when the server says a
                // transfer is required. A successful answer without that flag continues to phone
                // verification.
                if (!transfer.isSuccessful || transferBody?.transfer_required == true) {
                    val error = transfer.errorBody()?.string().orEmpty()
                    val code = transferBody?.code ?: registrationErrorField(error, "code").orEmpty()
                    val message = transferBody?.message ?: registrationErrorMessage(error)
                    withContext(Dispatchers.Main) {
                        // A successful answer whose code is not one of the three listed goes to
                        // showDeviceTransferMessage. A failed call, or any of those three codes,
                        // goes to registerNewUserShowTransferDialog.
                        if (transfer.isSuccessful && code !in listOf(
                                "DEVICE_TRANSFER_REJECTED_COOLDOWN", "DEVICE_TRANSFER_PENDING", "DEVICE_TRANSFER_RATE_LIMITED"
                            )
                        ) {
                            showDeviceTransferMessage(
                                message, isSaving, phoneVerificationInProgress, phoneVerificationMessage,
                                dialogTitle, dialogMessage, dialogAction, showDialog
                            )
                        } else {
                            registerNewUserShowTransferDialog(
                                code, message, isSaving, phoneVerificationInProgress, phoneVerificationMessage,
                                dialogTitle, dialogMessage, dialogAction, showDialog
                            )
                        }
                    }
                    return@launch
                }

                val start = api.startRegistrationPhoneVerification(
                    StartRegistrationPhoneVerificationRequest(
                        phone_number = phone,
                        email = email,
                        device_id = deviceIdentity.deviceId,
                        public_key = publicKey
                    )
                )
                val startBody = start.body()
                if (!start.isSuccessful || startBody?.success != true) {
                    throw IllegalStateException(startBody?.message ?: registrationErrorMessage(start.errorBody()?.string().orEmpty()))
                }
                // The request id and nonce are trimmed, and a missing one becomes empty. If the
                // server omits the destination phone, the form phone is used instead.
                val requestId = startBody.request_id?.trim().orEmpty()
                val nonce = startBody.nonce?.trim().orEmpty()
                val destinationPhone = normalizePhoneForLoginVerification(startBody.phone_number ?: phone)
                val gatewayPhone = normalizePhoneForLoginVerification(startBody.gateway_phone_number)
                // The call is awaited 20 seconds at most, or until the server's expiry if earlier.
                val deadlineMs = listOfNotNull(
                    parseLoginPhoneVerificationExpiresAtMs(startBody.expires_at),
                    System.currentTimeMillis() + 20_000L
                ).min()
                // The completeness check runs before any state is saved. A throw here reaches the
                // catch block while phoneVerificationStartedInThisAttempt is still false.
                if (requestId.isBlank() || nonce.isBlank() || gatewayPhone.isBlank()) {
                    throw IllegalStateException("השרת החזיר בקשת אימות לא מלאה. לא ניתן להמשיך.")
                }
                // Any earlier continuation is dropped before the new pending state is saved. The
                // poll below also accepts only a continuation whose requestId matches this
                // request.
                IncomingCallReceiver.clearPendingRegistrationContinuation(context, "registration_phone_verification_started")
                IncomingCallReceiver.savePendingPhoneVerificationState(
                    context = context,
                    requestId = requestId,
                    userPhone = destinationPhone,
                    gatewayPhone = gatewayPhone,
                    deviceId = deviceIdentity.deviceId,
                    nonce = nonce,
                    expiresAtMs = deadlineMs,
                    verificationContext = "REGISTRATION"
                )
                phoneVerificationStartedInThisAttempt.element = true
                withContext(
                    Dispatchers.Main,
                    RegisterNewUserPhoneStarted(
                        RegistrationPhoneVerificationStartResult(destinationPhone),
                        phoneVerificationInProgress,
                        phoneVerificationMessage
                    )
                )
                // The receiver keeps the continuation once the flash call of this request came in
                // and the server confirmed it.
                while (activeContinuation.element == null && System.currentTimeMillis() < deadlineMs) {
                    // Reads once a second until a match or the deadline. With the full 20-second
                    // window that is about 20 reads.
                    delay(1_000L)
                    activeContinuation.element = IncomingCallReceiver.readPendingRegistrationContinuation(context)
                        ?.takeIf { it.requestId == requestId }
                }
                // On timeout the saved pending verification state is cleared before the failure is
                // shown.
                if (activeContinuation.element == null) {
                    IncomingCallReceiver.clearPendingPhoneVerificationState(context, "registration_phone_verification_timeout")
                    withContext(
                        Dispatchers.Main,
                        RegisterNewUserPhoneFailed(
                            isSaving, phoneVerificationInProgress, phoneVerificationMessage,
                            dialogTitle, dialogMessage, dialogAction, showDialog
                        )
                    )
                } else {
                    // Success only hands the continuation to the UI state. Register-full waits for
                    // a later call of this function.
                    withContext(
                        Dispatchers.Main,
                        RegisterNewUserPhoneSucceeded(
                            activeContinuation, pendingRegistrationContinuation, isSaving, phoneVerificationInProgress,
                            phoneVerificationMessage, phoneVerificationSucceededAwaitingContinue,
                            dialogTitle, dialogMessage, dialogAction, showDialog
                        )
                    )
                }
                return@launch
            }

            withContext(Dispatchers.Main, RegisterNewUserRestorePending(activeContinuation, pendingRegistrationContinuation))
            // The branch above guarantees a continuation here; the elvis only satisfies the
            // nullable Ref.
            val continuation = activeContinuation.element ?: return@launch
            // The phone and verification request id come from the continuation, which by the reuse
            // check above matches the normalised form phone.
            val response = api.registerFull(
                RegisterFullRequest(
                    full_name = userData.fullName.trim(),
                    email = email,
                    national_id = nationalId,
                    phone_number = continuation.phoneNumber,
                    device_id = deviceIdentity.deviceId,
                    public_key = publicKey,
                    android_id = deviceIdentity.androidId,
                    device_model = deviceIdentity.deviceModel,
                    sim_hash = deviceIdentity.simHash,
                    device_description = deviceDescription.value.trim(),
                    phone_verification_request_id = continuation.requestId,
                    allow_duplicate_national_id = allowDuplicateNationalId
                )
            )
            val body = response.body()
            // Failure covers an HTTP error, a missing body or success false. The error text is the
            // raw error body if there is one, otherwise the body's code.
            if (!response.isSuccessful || body == null || !body.success) {
                val error = response.errorBody()?.string() ?: body?.code.orEmpty()
                // For an expired, missing or mismatched verification, the stored continuation is
                // cleared and the local one nulled before handleRegisterFullResult sees it. The
                // next attempt then verifies the phone again.
                if (shouldDiscardPendingRegistration(error)) {
                    IncomingCallReceiver.clearPendingRegistrationContinuation(context, "registration_continuation_rejected")
                    activeContinuation.element = null
                }
                withContext(Dispatchers.Main) {
                    handleRegisterFullResult(
                        activeContinuation, response, error, isSaving, phoneVerificationInProgress,
                        phoneVerificationMessage, pendingRegistrationContinuation, dialogTitle, dialogMessage,
                        dialogAction, showDialog
                    )
                }
                return@launch
            }
            withContext(
                Dispatchers.Main,
                RegisterNewUserCompleted(
                    body.user_id.orEmpty(), context, body, body.trusted_device_token.orEmpty(), continuation,
                    registrationDevicePreferences, onUserLoaded, userData, onNavigateNext,
                    pendingRegistrationContinuation, isSaving, phoneVerificationInProgress, phoneVerificationMessage,
                    phoneVerificationSucceededAwaitingContinue
                )
            )
        } catch (e: Exception) {
            // Every exception lands here, including the IllegalStateException messages thrown by
            // the precheck and verification-start steps above.
            withContext(Dispatchers.Main) {
                handlePhoneVerificationFailure(
                    context, phoneVerificationStartedInThisAttempt, e, isSaving, phoneVerificationInProgress,
                    phoneVerificationMessage, pendingRegistrationContinuation, dialogTitle, dialogMessage,
                    dialogAction, showDialog
                )
            }
        }
    }
}

/** Asks the server to move the phone to this device; the answer is shown by applyDeviceTransferResponse. */
internal fun startRegistrationDeviceTransferRequest(
    isSaving: MutableState<Boolean>,
    context: Context,
    emailFieldValue: MutableState<TextFieldValue>,
    phoneFieldValue: MutableState<TextFieldValue>,
    dialogAction: MutableState<UserDialogAction>,
    dialogTitle: MutableState<String>,
    dialogMessage: MutableState<String>,
    showDialog: MutableState<Boolean>,
) {
    // isSaving is raised before launching. The catch block lowers it, and the normal path passes
    // it to applyDeviceTransferResponse.
    isSaving.value = true
    CoroutineScope(Dispatchers.IO).launch {
        try {
            // The email and phone are normalised the same way as in registerNewUser. The device id
            // comes from getOrCreateDeviceId rather than from the full device identity.
            val response = ApiClient.getApiService(context).requestRegistrationDeviceTransfer(
                RegistrationDeviceTransferRequest(
                    email = emailFieldValue.value.text.trim().lowercase(),
                    phone_number = normalizePhoneForLoginVerification(phoneFieldValue.value.text),
                    device_id = DeviceIdentityProvider.getOrCreateDeviceId(context)
                )
            )
            // The error body is read even on success; a null one becomes empty, and code and
            // message then fall back to the error JSON fields.
            val error = response.errorBody()?.string().orEmpty()
            val code = response.body()?.code ?: registrationErrorField(error, "code").orEmpty()
            val message = response.body()?.message ?: registrationErrorMessage(error)
            withContext(Dispatchers.Main) {
                applyDeviceTransferResponse(code, response, message, isSaving, dialogAction, dialogTitle, dialogMessage, showDialog)
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                isSaving.value = false
                dialogTitle.value = "שגיאה"
                dialogMessage.value = "אירעה שגיאת תקשורת. נסה שוב."
                dialogAction.value = UserDialogAction.NONE
                showDialog.value = true
            }
        }
    }
}

/** Opens the sign-in screen, where the phone replacement route starts after logging in. */
internal fun openLoginForReEnrollment(context: Context) {
    // The sign-in screen opens with open_login set. CLEAR_TOP together with SINGLE_TOP reuses an
    // existing LandingActivity rather than stacking a new one. NEW_TASK allows the call from a
    // context that is not an activity.
    context.startActivity(
        Intent(context, LandingActivity::class.java)
            .putExtra("open_login", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    )
}

/**
 * A substring match that ignores case, so any error text containing "re_enrollment_required"
 * counts.
 */
internal fun isReEnrollmentRequiredError(error: String): Boolean =
    error.contains("RE_ENROLLMENT_REQUIRED", ignoreCase = true)

/** The verified phone of the continuation can no longer be used and must be checked again. */
internal fun shouldDiscardPendingRegistration(error: String): Boolean =
    listOf("PHONE_VERIFICATION_EXPIRED", "PHONE_VERIFICATION_NOT_FOUND", "PHONE_VERIFICATION_MISMATCH")
        .any { error.contains(it, ignoreCase = true) }

/**
 * Falls back to a fixed generic message when the error body has no usable message field.
 */
internal fun registrationErrorMessage(error: String): String =
    registrationErrorField(error, "message") ?: "ההרשמה נכשלה. נסה שוב."

/**
 * optString returns an empty string for a missing field, and a blank result becomes null. Text
 * that is not a JSON object, including an empty body, throws, which also gives null.
 */
private fun registrationErrorField(error: String, name: String): String? = try {
    JSONObject(error).optString(name).trim().takeIf { it.isNotBlank() }
} catch (e: Exception) {
    null
}
