/*
 * Runs a phone-number login that completes only after the target phone confirms a verification
 * call, all within one 20-second budget. It first obtains the device key, identity and a
 * registered-device proof, then asks the server to start a verification request. If that request
 * is complete, it stores the pending request details in IncomingCallReceiver and polls the login
 * endpoint about once a second. Every outcome, whether success, a known server error code, a
 * timeout or a thrown exception, ends in exactly one handler called on Dispatchers.Main that
 * updates the passed-in MutableState values. After that handler runs, the function returns.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.solrodor.deepfakeapp.IncomingCallReceiver
import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import com.solrodor.deepfakeapp.deviceaddition.DeviceAdditionEntryContext
import com.solrodor.deepfakeapp.network.ApiClient
import com.solrodor.deepfakeapp.security.CryptoManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Suspends for up to about 20 seconds and must be called from a coroutine. The MutableState
 * parameters are the UI state that the handlers write to, and none of them is written directly
 * here. normalizedPhone is sent to the start request, and it is the fallback destination when the
 * server omits phone_number.
 */
internal suspend fun runLoginPhoneVerification(
    normalizedPhone: String,
    context: Context,
    dialogTitle: MutableState<String>,
    errorMessage: MutableState<String?>,
    phoneLoginVerificationMessage: MutableState<String>,
    isLoading: MutableState<Boolean>,
    loginMethod: MutableState<LoginMethod>,
    username: MutableState<TextFieldValue>,
    pendingEmailVerificationEmail: MutableState<String?>,
    pendingEmailVerificationResendToken: MutableState<String?>,
    passwordAutoFilledLocked: MutableState<Boolean>,
    password: MutableState<TextFieldValue>,
    passwordVisible: MutableState<Boolean>,
    pendingEmailVerificationResendAfterDialog: MutableState<Boolean>,
    reenrollmentLocked: MutableState<Boolean>,
    phoneLoginSuccessDialogVisible: MutableState<Boolean>,
    pendingPhoneLoginCompletion: MutableState<PendingPhoneLoginCompletion?>,
    rememberMe: MutableState<Boolean>,
    onNewDeviceActionRequired: (DeviceAdditionEntryContext) -> Unit,
    pendingReenrollmentEntryContext: MutableState<DeviceAdditionEntryContext?>
) {
    // Single absolute deadline shared by the start request, the expiry stored with the pending
    // state and the polling loop. Each stage measures its remaining budget against this value
    // rather than starting its own 20-second timer.
    val hardDeadlineMs = System.currentTimeMillis() + 20_000L
    // Declared outside the try block so the timeout log after the loop can report it. It stays
    // empty until the start response has been validated.
    var requestId = ""
    // Holds the raw error body from the latest poll, used only in the timeout log.
    var lastError: String? = null

    try {
        Log.d("FLOW", "LOGIN PHONE CLICK: phone=$normalizedPhone")
        // The key pair is created only if it is not already present, so getPublicKey on the next
        // line has a key to read.
        CryptoManager.generateKeyPairIfNeeded()
        val publicKey = CryptoManager.getPublicKey()
        val deviceIdentity = DeviceIdentityProvider.getDeviceIdentity(
            context = context,
            phoneNumber = normalizedPhone
        )
        // Pending verification state from any earlier attempt is cleared before the new request
        // starts. New state is saved only after the server returns a complete request, so a
        // failure before that point leaves nothing pending.
        IncomingCallReceiver.clearPendingPhoneVerificationState(
            context = context,
            reason = "login_phone_start"
        )

        val api = ApiClient.getApiService(context)
        // The proof's credentials are created once and reused for the start request and for every
        // poll below.
        val registeredDeviceProof = createRegisteredDeviceProof(
            api = api,
            publicKey = publicKey,
            phoneNumber = normalizedPhone
        )
        val deviceCredentials = registeredDeviceProof.credentials

        // Time already spent on key, identity and proof setup is subtracted from the budget. If
        // nothing remains, the start request is skipped entirely and treated as a timeout.
        val startRemainingMs = hardDeadlineMs - System.currentTimeMillis()
        val startResponse = if (startRemainingMs <= 0L) {
            null
        } else {
            withTimeoutOrNull(startRemainingMs) {
                startPhoneVerificationResponse(
                    api = api,
                    normalizedPhone = normalizedPhone,
                    deviceIdentity = deviceIdentity,
                    publicKey = publicKey,
                    deviceProof = deviceCredentials
                )
            }
        }

        // A null response means withTimeoutOrNull cancelled the request at the deadline. A
        // response that arrives exactly at or after the deadline is also treated as a start
        // timeout.
        if (startResponse == null || System.currentTimeMillis() >= hardDeadlineMs) {
            withContext(Dispatchers.Main) {
                onPhoneStartTimeout(
                    context = context,
                    dialogTitle = dialogTitle,
                    errorMessage = errorMessage,
                    phoneLoginVerificationMessage = phoneLoginVerificationMessage,
                    isLoading = isLoading
                )
            }
            return
        }

        val startBody = startResponse.body()
        // The start counts as failed when the HTTP status is not successful or the body's success
        // flag is anything other than true, including a missing body.
        if (!startResponse.isSuccessful || startBody?.success != true) {
            val errorRaw = startResponse.errorBody()?.string()
            // The error body is read once, because OkHttp's string() consumes it. An empty or
            // malformed body leaves errorJson null instead of throwing.
            val errorJson = try {
                if (errorRaw.isNullOrBlank()) null else JSONObject(errorRaw)
            } catch (e: Exception) {
                null
            }
            // When the error body is valid JSON, optString returns an empty string for a missing
            // key. In that case the parsed body's code and message are not consulted, and they are
            // used only when errorJson is null.
            val errorCode = errorJson?.optString("code") ?: startBody?.code
            val errorMsg = errorJson?.optString("message") ?: startBody?.message

            // Specific codes are checked in this fixed order, and each one returns after its
            // handler. Any code not matched here falls through to the generic failure dialog at
            // the end of this block.
            if (errorCode == "PHONE_LOGIN_PHONE_NOT_ASSIGNED_TO_DEVICE") {
                withContext(Dispatchers.Main) {
                    handlePhoneNotAssignedToDevice(
                        context = context,
                        phoneLoginVerificationMessage = phoneLoginVerificationMessage,
                        isLoading = isLoading,
                        dialogTitle = dialogTitle,
                        errorMessage = errorMessage
                    )
                }
                return
            }

            if (errorCode == "EMAIL_NOT_VERIFIED") {
                // A resend token that is missing or blank is passed as null rather than as an
                // empty string.
                val resendToken = errorJson
                    ?.optString("email_verification_resend_token")
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                withContext(Dispatchers.Main) {
                    handleEmailNotVerifiedLogin(
                        context = context,
                        emailVerificationResendToken = resendToken,
                        phoneLoginVerificationMessage = phoneLoginVerificationMessage,
                        isLoading = isLoading,
                        loginMethod = loginMethod,
                        username = username,
                        pendingEmailVerificationEmail = pendingEmailVerificationEmail,
                        pendingEmailVerificationResendToken = pendingEmailVerificationResendToken,
                        passwordAutoFilledLocked = passwordAutoFilledLocked,
                        password = password,
                        passwordVisible = passwordVisible,
                        pendingEmailVerificationResendAfterDialog = pendingEmailVerificationResendAfterDialog,
                        dialogTitle = dialogTitle,
                        errorMessage = errorMessage
                    )
                }
                return
            }

            // Either HTTP 423 or the REENROLLMENT_LOCKED code, compared case-insensitively,
            // selects the lock handler. A null errorCode makes equals return false, so only the
            // status check applies in that case.
            if (
                startResponse.code() == 423 ||
                errorCode.equals("REENROLLMENT_LOCKED", ignoreCase = true)
            ) {
                // reenrollment_request_id is preferred, and request_id is used when that key is
                // missing or blank. The result is null when neither key has a value or the body
                // did not parse.
                val lockedRequestId = errorJson
                    ?.optString("reenrollment_request_id")
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                    ?: errorJson
                        ?.optString("request_id")
                        ?.trim()
                        ?.takeIf { it.isNotBlank() }
                withContext(Dispatchers.Main) {
                    handleReenrollmentLocked(
                        context = context,
                        reenrollmentRequestId = lockedRequestId,
                        startMessage = errorMsg,
                        isLoading = isLoading,
                        reenrollmentLocked = reenrollmentLocked,
                        loginMethod = loginMethod,
                        phoneLoginVerificationMessage = phoneLoginVerificationMessage,
                        phoneLoginSuccessDialogVisible = phoneLoginSuccessDialogVisible,
                        pendingPhoneLoginCompletion = pendingPhoneLoginCompletion,
                        dialogTitle = dialogTitle,
                        errorMessage = errorMessage,
                        rememberMe = rememberMe,
                        onNewDeviceActionRequired = onNewDeviceActionRequired,
                        pendingReenrollmentEntryContext = pendingReenrollmentEntryContext
                    )
                }
                return
            }

            // The final dialog text is built from the code, the message and the HTTP status, so a
            // failure with no parsed fields still produces a message.
            val finalDialogMessage = loginPhoneErrorMessage(
                code = errorCode,
                message = errorMsg,
                httpStatus = startResponse.code()
            )
            withContext(Dispatchers.Main) {
                handleStartPhoneVerificationFailed(
                    context = context,
                    startResponse = startResponse,
                    message = finalDialogMessage,
                    dialogTitle = dialogTitle,
                    errorMessage = errorMessage,
                    phoneLoginVerificationMessage = phoneLoginVerificationMessage,
                    isLoading = isLoading
                )
            }
            return
        }

        // Reaching this point means startBody is non-null with success true. Fields that are
        // absent become empty strings, so the completeness check below covers both null and blank
        // values.
        requestId = startBody.request_id?.trim().orEmpty()
        val nonce = startBody.nonce?.trim().orEmpty()
        val destinationPhone = normalizePhoneForLoginVerification(
            startBody.phone_number ?: normalizedPhone
        )
        // Unlike the destination phone, the gateway number has no local fallback, so a missing
        // value from the server ends in the incomplete-request error.
        val gatewayPhone = normalizePhoneForLoginVerification(startBody.gateway_phone_number)
        val serverExpiryMs = parseLoginPhoneVerificationExpiresAtMs(startBody.expires_at)
        // The stored expiry is whichever comes first, the server's expiry or the hard deadline.
        // For example, with the deadline 20,000 ms after the click and a server expiry 60,000 ms
        // after it, the deadline is used. If expires_at fails to parse, the deadline alone is
        // used; the list always contains the deadline, so min() never sees an empty list.
        val expiresAtMs = listOfNotNull(serverExpiryMs, hardDeadlineMs).min()

        // Every value needed to match the incoming call must be present before any state is saved.
        // The exception thrown here is handled by the outer catch.
        if (requestId.isBlank() || nonce.isBlank() || destinationPhone.isBlank() || gatewayPhone.isBlank()) {
            throw IllegalStateException("השרת החזיר בקשת אימות לא מלאה. לא ניתן להמשיך.")
        }
        // If the chosen expiry or the hard deadline has already passed, the flow throws instead of
        // saving state that is already stale.
        if (expiresAtMs <= System.currentTimeMillis() || System.currentTimeMillis() >= hardDeadlineMs) {
            throw IllegalStateException(
                "לא התקבל מענה מטלפון היעד בתוך 20 שניות.\n\nאנא בדוק שמספר הטלפון נכון ושהטלפון זמין לקבלת שיחת האימות, ולאחר מכן נסה להתחבר שוב."
            )
        }

        // The state is saved only after the request has been validated. It carries everything
        // IncomingCallReceiver needs to tie a call to this request until expiresAtMs.
        IncomingCallReceiver.Companion.savePendingPhoneVerificationState(
            context = context,
            requestId = requestId,
            userPhone = destinationPhone,
            gatewayPhone = gatewayPhone,
            deviceId = deviceIdentity.deviceId,
            nonce = nonce,
            expiresAtMs = expiresAtMs
        )

        // The UI message is updated with the phone number the server will actually call, which may
        // differ in form from the number the user typed.
        withContext(Dispatchers.Main) {
            updatePhoneLoginVerificationMessage(
                verifiedPhoneNumber = destinationPhone,
                phoneLoginVerificationMessage = phoneLoginVerificationMessage
            )
        }

        // Every poll uses the same verified number, and that number is also the last fallback when
        // the success body omits a phone number.
        val loginPhoneNumber = destinationPhone
        // Poll the login endpoint about once a second until the call is verified or the deadline passes.
        while (true) {
            // Sleeps at most one second and never past the deadline. For example, with 350 ms left
            // the loop sleeps 350 ms, the next remaining-time check is then at or below zero, and
            // the loop breaks to the timeout handler without another request.
            val sleepBudgetMs = hardDeadlineMs - System.currentTimeMillis()
            if (sleepBudgetMs <= 0L) break
            delay(minOf(1_000L, sleepBudgetMs))

            val pollRemainingMs = hardDeadlineMs - System.currentTimeMillis()
            if (pollRemainingMs <= 0L) break
            // Each poll is limited to the time remaining. If the poll is cut off at the deadline
            // it returns null, and the elvis break ends the loop.
            val loginPollResponse = withTimeoutOrNull(pollRemainingMs) {
                loginPhoneResponse(
                    api = api,
                    verifiedPhoneNumber = loginPhoneNumber,
                    deviceIdentity = deviceIdentity,
                    publicKey = publicKey,
                    requestId = requestId,
                    deviceProof = deviceCredentials
                )
            } ?: break

            // A response that arrives at or after the deadline is discarded, even a successful
            // one, and the flow ends in the timeout path.
            if (System.currentTimeMillis() >= hardDeadlineMs) break

            if (loginPollResponse.isSuccessful && loginPollResponse.body()?.success == true) {
                // The success check on the previous line already implies a non-null body, so this
                // exception only guards against the body changing between calls.
                val body = loginPollResponse.body()
                    ?: throw IllegalStateException("השרת החזיר תשובת כניסה ריקה.")
                val token = body.token?.trim().orEmpty()
                val userId = body.user_id?.trim().orEmpty()
                // The phone number is taken from the top-level body first, then the profile, then
                // the number that was polled. The result is normalized before it is checked.
                val responsePhone = body.phone_number
                    ?: body.profile?.phone_number
                    ?: loginPhoneNumber
                val normalizedResponsePhone = normalizePhoneForLoginVerification(responsePhone)
                // The email is trimmed and lowercased, falling back from the top level to the
                // profile, and ends as an empty string when neither has a value.
                val email = body.email?.trim()?.lowercase()?.takeIf { it.isNotBlank() }
                    ?: body.profile?.email?.trim()?.lowercase()
                    ?: ""
                // When the body has no device identity id, or has a blank one, the user id is used
                // in its place.
                val deviceIdentityId = body.user_device_identity_id?.trim()
                    ?.takeIf { it.isNotBlank() }
                    ?: userId

                // A token, a user id and a phone number are all required. Any of them being blank
                // makes the flow throw to the outer catch rather than complete the login.
                if (token.isBlank() || userId.isBlank() || normalizedResponsePhone.isBlank()) {
                    throw IllegalStateException("השרת החזיר פרטי כניסה לא מלאים.")
                }

                withContext(Dispatchers.Main) {
                    handleLoginPhoneVerified(
                        context = context,
                        authToken = token,
                        userId = userId,
                        loginEmail = email,
                        userDeviceIdentityId = deviceIdentityId,
                        enrolledPhoneNumber = normalizedResponsePhone,
                        body = body,
                        pendingPhoneLoginCompletion = pendingPhoneLoginCompletion,
                        phoneLoginVerificationMessage = phoneLoginVerificationMessage,
                        isLoading = isLoading,
                        errorMessage = errorMessage,
                        phoneLoginSuccessDialogVisible = phoneLoginSuccessDialogVisible
                    )
                }
                return
            }

            // The raw error body is kept as lastError before parsing, so a final timeout log shows
            // the most recent server reply.
            val loginErrorRaw = loginPollResponse.errorBody()?.string()
            lastError = loginErrorRaw
            val loginErrorJson = try {
                if (loginErrorRaw.isNullOrBlank()) null else JSONObject(loginErrorRaw)
            } catch (e: Exception) {
                null
            }
            // The same optString rule as for the start response applies. Parsed JSON without a
            // code key yields an empty string, not the body's code.
            val errorCode = loginErrorJson?.optString("code")
                ?: loginPollResponse.body()?.code
            val errorMsg = loginErrorJson?.optString("message")
                ?: loginPollResponse.body()?.message

            // The lock check runs before every other poll error code, so a 423 status wins even if
            // the body also names another code.
            if (
                loginPollResponse.code() == 423 ||
                errorCode.equals("REENROLLMENT_LOCKED", ignoreCase = true)
            ) {
                val lockedRequestId = loginErrorJson
                    ?.optString("reenrollment_request_id")
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                    ?: loginErrorJson
                        ?.optString("request_id")
                        ?.trim()
                        ?.takeIf { it.isNotBlank() }
                withContext(Dispatchers.Main) {
                    handleReenrollmentLock(
                        context = context,
                        reenrollmentRequestId = lockedRequestId,
                        message = errorMsg,
                        isLoading = isLoading,
                        reenrollmentLocked = reenrollmentLocked,
                        loginMethod = loginMethod,
                        phoneLoginVerificationMessage = phoneLoginVerificationMessage,
                        phoneLoginSuccessDialogVisible = phoneLoginSuccessDialogVisible,
                        pendingPhoneLoginCompletion = pendingPhoneLoginCompletion,
                        dialogTitle = dialogTitle,
                        errorMessage = errorMessage,
                        rememberMe = rememberMe,
                        onNewDeviceActionRequired = onNewDeviceActionRequired,
                        pendingReenrollmentEntryContext = pendingReenrollmentEntryContext
                    )
                }
                return
            }

            // An unverified email is reported through a separate handler from the start stage,
            // because at this point the phone check has already run.
            if (errorCode == "EMAIL_NOT_VERIFIED") {
                val resendToken = loginErrorJson
                    ?.optString("email_verification_resend_token")
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                withContext(Dispatchers.Main) {
                    showEmailNotVerifiedAfterPhone(
                        context = context,
                        emailVerificationResendToken = resendToken,
                        phoneLoginVerificationMessage = phoneLoginVerificationMessage,
                        isLoading = isLoading,
                        loginMethod = loginMethod,
                        username = username,
                        pendingEmailVerificationEmail = pendingEmailVerificationEmail,
                        pendingEmailVerificationResendToken = pendingEmailVerificationResendToken,
                        passwordAutoFilledLocked = passwordAutoFilledLocked,
                        password = password,
                        passwordVisible = passwordVisible,
                        pendingEmailVerificationResendAfterDialog = pendingEmailVerificationResendAfterDialog,
                        dialogTitle = dialogTitle,
                        errorMessage = errorMessage
                    )
                }
                return
            }

            // The phone-not-assigned code is matched here again, because it can also arrive after
            // verification rather than only at start.
            if (errorCode == "PHONE_LOGIN_PHONE_NOT_ASSIGNED_TO_DEVICE") {
                withContext(Dispatchers.Main) {
                    onPhoneNotAssignedAfterVerification(
                        context = context,
                        phoneLoginVerificationMessage = phoneLoginVerificationMessage,
                        isLoading = isLoading,
                        dialogTitle = dialogTitle,
                        errorMessage = errorMessage
                    )
                }
                return
            }

            // Three codes or a true reenrollment_required flag select this branch. optBoolean
            // returns false when the flag is absent, and a null errorJson also makes the
            // comparison false.
            if (
                errorCode == "DEVICE_REENROLLMENT_REQUIRED" ||
                errorCode == "RE_ENROLLMENT_REQUIRED" ||
                errorCode == "RESTORE_REENROLLMENT_REQUIRED" ||
                loginErrorJson?.optBoolean("reenrollment_required", false) == true
            ) {
                // A null errorJson or a missing key becomes an empty string through orEmpty, which
                // fails the non-blank check below.
                val deviceActionToken = loginErrorJson
                    ?.optString("device_action_token")
                    ?.trim()
                    .orEmpty()
                val preferredSourceDeviceId = loginErrorJson
                    ?.optString("preferred_source_device_id")
                    ?.trim()
                    .orEmpty()
                // The device-action flow is entered only when both the action token and the
                // preferred source device id are present. If either is missing, the
                // context-missing handler runs instead.
                if (deviceActionToken.isNotBlank() && preferredSourceDeviceId.isNotBlank()) {
                    val deviceActionOptions = parseDeviceActionOptions(loginErrorJson)
                    // The account email is trimmed and lowercased, and it is passed as null when
                    // the key is missing or blank.
                    val accountEmail = loginErrorJson
                        ?.optString("email")
                        ?.trim()
                        ?.lowercase()
                        ?.takeIf { it.isNotBlank() }
                    withContext(Dispatchers.Main) {
                        onReenrollmentRequired(
                            context = context,
                            message = errorMsg,
                            json = loginErrorJson,
                            loginEmail = accountEmail,
                            actionToken = deviceActionToken,
                            actions = deviceActionOptions,
                            preferredSourceDeviceId = preferredSourceDeviceId,
                            phoneLoginVerificationMessage = phoneLoginVerificationMessage,
                            isLoading = isLoading,
                            reenrollmentLocked = reenrollmentLocked,
                            loginMethod = loginMethod,
                            phoneLoginSuccessDialogVisible = phoneLoginSuccessDialogVisible,
                            pendingPhoneLoginCompletion = pendingPhoneLoginCompletion,
                            rememberMe = rememberMe,
                            onNewDeviceActionRequired = onNewDeviceActionRequired,
                            pendingReenrollmentEntryContext = pendingReenrollmentEntryContext
                        )
                    }
                    return
                }

                withContext(Dispatchers.Main) {
                    onReenrollmentContextMissing(
                        context = context,
                        phoneLoginVerificationMessage = phoneLoginVerificationMessage,
                        isLoading = isLoading,
                        dialogTitle = dialogTitle,
                        errorMessage = errorMessage
                    )
                }
                return
            }

            // This branch is checked only after the re-enrollment branch, so a response that
            // matches both is handled as re-enrollment.
            if (
                errorCode == "NEW_DEVICE_ACTION_REQUIRED" ||
                errorCode == "DEVICE_REPLACEMENT_REQUIRED" ||
                loginErrorJson?.optBoolean("new_device_action_required", false) == true
            ) {
                withContext(Dispatchers.Main) {
                    resetPhoneLoginAfterBlockedDevice(
                        context = context,
                        pendingPhoneLoginCompletion = pendingPhoneLoginCompletion,
                        phoneLoginSuccessDialogVisible = phoneLoginSuccessDialogVisible,
                        phoneLoginVerificationMessage = phoneLoginVerificationMessage,
                        isLoading = isLoading,
                        loginMethod = loginMethod,
                        dialogTitle = dialogTitle,
                        errorMessage = errorMessage
                    )
                }
                return
            }

            // When this check returns true, the error means the call is not yet verified and the
            // loop keeps polling. Any other unrecognized error ends the flow with the failed-login
            // handler.
            if (!isPhoneVerificationRequiredLoginError(loginPollResponse.code(), errorCode, loginErrorRaw)) {
                withContext(Dispatchers.Main) {
                    handlePhoneLoginFailed(
                        context = context,
                        loginPhoneResponse = loginPollResponse,
                        code = errorCode,
                        message = errorMsg,
                        dialogTitle = dialogTitle,
                        errorMessage = errorMessage,
                        phoneLoginVerificationMessage = phoneLoginVerificationMessage,
                        isLoading = isLoading
                    )
                }
                return
            }
        }

        // The loop is left only by break, which always means the hard deadline was reached or a
        // poll timed out. Every other exit returns from inside the loop.
        Log.w(
            "PHONE_VERIFICATION",
            "Login phone verification timeout request=$requestId lastError=$lastError"
        )
        withContext(Dispatchers.Main) {
            handlePhoneLoginTimeout(
                context = context,
                dialogTitle = dialogTitle,
                errorMessage = errorMessage,
                phoneLoginVerificationMessage = phoneLoginVerificationMessage,
                isLoading = isLoading
            )
        }
    } catch (e: Exception) {
        // This catches exceptions thrown by setup, the network calls and the validation checks
        // above. The exception is only logged, and the handler is not given its message.
        Log.e("FLOW", "LOGIN PHONE VERIFICATION ERROR: ${e.message}", e)
        withContext(Dispatchers.Main) {
            handlePhoneLoginException(
                context = context,
                dialogTitle = dialogTitle,
                errorMessage = errorMessage,
                phoneLoginVerificationMessage = phoneLoginVerificationMessage,
                isLoading = isLoading
            )
        }
    }
}
