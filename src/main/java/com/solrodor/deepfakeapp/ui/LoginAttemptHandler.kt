/*
 * Turns the result of a login request into screen state changes and follow-up work. The handler
 * first splits on HTTP success. For an error response it parses the JSON error body and picks one
 * branch by code. For a 2xx response it checks the typed LoginResponse for a device-action
 * requirement, then for a null body or success false, and otherwise completes the login. The many
 * MutableState parameters are the screen's shared state: they are written here, and helpers such
 * as markReenrollmentLocked and openDeviceActionEntry receive the same holders. Each branch leaves
 * through return@handling, which takes control to the final line that clears the loading flag.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import androidx.fragment.app.FragmentActivity

import com.solrodor.deepfakeapp.PendingDeviceActionManager
import com.solrodor.deepfakeapp.RestoreReenrollmentManager
import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import com.solrodor.deepfakeapp.deviceaddition.DeviceAdditionEntryContext
import com.solrodor.deepfakeapp.network.LoginResponse
import com.solrodor.deepfakeapp.session.AuthRepository
import com.solrodor.deepfakeapp.session.SessionManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import retrofit2.Response

/**
 * Being suspend, it runs inside the caller's coroutine. The profile fetch below moves to
 * Dispatchers.IO and is awaited, while the trust check is launched in its own scope and is not
 * awaited.
 */
internal suspend fun handleLoginAttempt(
    httpResponse: Response<LoginResponse>,
    context: Context,
    trimmedUsername: String,
    deviceIdentity: DeviceIdentityProvider.DeviceIdentity,
    reenrollmentLocked: MutableState<Boolean>,
    loginMethod: MutableState<LoginMethod>,
    phoneLoginVerificationMessage: MutableState<String>,
    phoneLoginSuccessDialogVisible: MutableState<Boolean>,
    pendingPhoneLoginCompletion: MutableState<PendingPhoneLoginCompletion?>,
    errorMessage: MutableState<String?>,
    pendingUnknownDevicePreferredAction: MutableState<String?>,
    pendingGenericPreferredDeviceAction: MutableState<String?>,
    pendingUnknownDeviceIncidentToken: MutableState<String?>,
    rememberMe: MutableState<Boolean>,
    onNewDeviceActionRequired: (DeviceAdditionEntryContext) -> Unit,
    pendingReenrollmentEntryContext: MutableState<DeviceAdditionEntryContext?>,
    showReenrollmentForm: MutableState<Boolean>,
    onLoginSuccess: () -> Unit,
    biometricActivity: FragmentActivity?,
    biometricLoginAllowed: MutableState<Boolean>,
    pendingBiometricEnrollmentContinuation: MutableState<(() -> Unit)?>,
    dialogTitle: MutableState<String>,
    username: MutableState<TextFieldValue>,
    pendingEmailVerificationEmail: MutableState<String?>,
    pendingEmailVerificationResendToken: MutableState<String?>,
    passwordAutoFilledLocked: MutableState<Boolean>,
    password: MutableState<TextFieldValue>,
    passwordVisible: MutableState<Boolean>,
    pendingEmailVerificationResendAfterDialog: MutableState<Boolean>,
    pendingMandatoryPasswordChangeToken: MutableState<String?>,
    isLoading: MutableState<Boolean>,
) {
    // Every outcome ends by clearing the loading flag below.
    run handling@{
        // For a non-2xx response the typed body is not used, so the branching relies on codes and
        // fields read from the raw error JSON.
        if (!httpResponse.isSuccessful) {
            // The error body can be read only once; it is kept here so it can be parsed, and
            // later handed to isReenrollmentRequiredResponse.
            val httpErrorBody = httpResponse.errorBody()?.string()

            Log.e(
                "FLOW",
                "LOGIN HTTP ERROR: ${httpResponse.code()}"
            )

            // A blank, missing or non-JSON body gives a null json, so every field below is null
            // and most branches are skipped; only the 423 status check and
            // isReenrollmentRequiredResponse can still match before the generic message.
            val json = try {
                if (!httpErrorBody.isNullOrBlank()) JSONObject(httpErrorBody) else null
            } catch (_: Exception) {
                null
            }

            // org.json's optString returns an empty string for a missing key, so with a parsed
            // body errorCode and backendMessage are empty rather than null when absent; null here
            // means no JSON at all.
            val errorCode = json?.optString("code")

            val passwordChangeToken = json?.optString("password_change_token")

            val backendMessage = json?.optString("message")

            // Trimmed and blank-filtered, so an absent or whitespace-only field becomes null
            // instead of an empty string; the email below is treated the same way.
            val emailVerificationResendToken = json
                ?.optString("email_verification_resend_token")
                ?.trim()
                ?.takeIf { it.isNotBlank() }

            val emailVerificationEmail = json
                ?.optString("email")
                ?.trim()
                ?.takeIf { it.isNotBlank() }

            // Checked first. HTTP 423 alone is enough to match, and this code comparison ignores
            // case, unlike the exact comparisons in the branches below.
            if (
                httpResponse.code() == 423 ||
                errorCode.equals("REENROLLMENT_LOCKED", ignoreCase = true)
            ) {
                // Prefers reenrollment_request_id and falls back to request_id. For example, a
                // body with only "request_id": " r1 " gives "r1", and a body with neither field
                // gives null.
                val reenrollmentRequestId = json
                    ?.optString("reenrollment_request_id")
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                    ?: json
                        ?.optString("request_id")
                        ?.trim()
                        ?.takeIf { it.isNotBlank() }

                // The email handed on is the server's email field when present, else the typed
                // username.
                routeDurableReenrollmentLock(
                    context = context,
                    reenrollmentLocked = reenrollmentLocked,
                    loginMethod = loginMethod,
                    phoneLoginVerificationMessage = phoneLoginVerificationMessage,
                    phoneLoginSuccessDialogVisible = phoneLoginSuccessDialogVisible,
                    pendingPhoneLoginCompletion = pendingPhoneLoginCompletion,
                    dialogTitle = dialogTitle,
                    errorMessage = errorMessage,
                    rememberMe = rememberMe,
                    onNewDeviceActionRequired = onNewDeviceActionRequired,
                    pendingReenrollmentEntryContext = pendingReenrollmentEntryContext,
                    requestId = reenrollmentRequestId,
                    approvalMessage = backendMessage,
                    email = emailVerificationEmail ?: trimmedUsername,
                )

                return@handling
            }

            // Clears the stored pending restore before reporting the expired link, then shows the
            // backend message when it is non-blank, else a fixed Hebrew text.
            if (errorCode == "RESTORE_REENROLLMENT_TOKEN_INVALID_OR_EXPIRED") {
                RestoreReenrollmentManager.clearPendingRestore(context)

                dialogTitle.value = "קישור עדכון נתוני הטלפון אינו תקף"

                errorMessage.value =
                    backendMessage
                        ?.takeIf { it.isNotBlank() }
                        ?: "קישור עדכון נתוני הטלפון אינו תקף או שפג תוקפו. יש להשתמש בקישור העדכני מהמייל."

                return@handling
            }

            // Same pattern for an expired unknown-device incident link: the shared helper clears
            // the pending incident token and preferred action, then a fixed title and the backend
            // or fallback message are shown.
            if (errorCode == "UNKNOWN_DEVICE_INCIDENT_TOKEN_INVALID_OR_EXPIRED") {
                clearUnknownDeviceIncidentLoginState(
                    context = context,
                    pendingUnknownDeviceIncidentToken = pendingUnknownDeviceIncidentToken,
                    pendingUnknownDevicePreferredAction = pendingUnknownDevicePreferredAction,
                )

                dialogTitle.value = "קישור אבטחה אינו תקף"

                errorMessage.value =
                    backendMessage
                        ?.takeIf { it.isNotBlank() }
                        ?: "קישור האבטחה אינו תקף או שפג תוקפו. יש לפתוח קישור חדש מהמייל."

                return@handling
            }

            // Any of five codes, or the boolean flag new_device_action_required, routes into the
            // device-action flow. The 2xx path below repeats this check on the typed body.
            if (
                errorCode == "NEW_DEVICE_ACTION_REQUIRED" ||
                errorCode == "DEVICE_REPLACEMENT_REQUIRED" ||
                errorCode == "DEVICE_REENROLLMENT_REQUIRED" ||
                errorCode == "RE_ENROLLMENT_REQUIRED" ||
                errorCode == "RESTORE_REENROLLMENT_REQUIRED" ||
                json?.optBoolean("new_device_action_required", false) == true
            ) {
                // A missing token becomes an empty string. Only a non-blank token opens the flow;
                // otherwise the branch ends with the fixed error further down.
                val deviceActionToken = json
                    ?.optString("device_action_token")
                    ?.trim()
                    .orEmpty()

                // Three of the five codes, or restore_reenrollment set to true, mean the existing
                // device must be re-enrolled. NEW_DEVICE_ACTION_REQUIRED and
                // DEVICE_REPLACEMENT_REQUIRED on their own do not.
                val requiresReenrollment =
                    errorCode == "DEVICE_REENROLLMENT_REQUIRED" ||
                            errorCode == "RE_ENROLLMENT_REQUIRED" ||
                            errorCode == "RESTORE_REENROLLMENT_REQUIRED" ||
                            json?.optBoolean("restore_reenrollment", false) == true

                if (deviceActionToken.isNotBlank()) {
                    // The username is remembered even though this path never saves a login token.
                    SessionManager.saveLastLoginEmail(
                        context = context,
                        email = trimmedUsername,
                    )

                    // When unknown_device_phone_incident is true, the message is assembled from
                    // the incident fields with backendMessage as fallback. Otherwise the backend
                    // message or a fixed Hebrew text is used.
                    val entryMessage = if (json?.optBoolean("unknown_device_phone_incident", false) == true) {
                        buildUnknownDeviceIncidentEntryMessage(
                            title = json.optString("incident_title"),
                            incidentPhoneNumber = json.optString("incident_phone_number"),
                            phoneRole = json.optString("incident_phone_role"),
                            expectedDeviceDescription = json.optString("incident_expected_device_description"),
                            fallbackMessage = backendMessage,
                        )
                    } else {
                        backendMessage
                            ?.takeIf { it.isNotBlank() }
                            ?: "נדרש תהליך מאובטח לעדכון נתוני הטלפון, הוספה או החלפת המכשיר"
                    }

                    // This outcome sets no error text, unlike the no-token case further down.
                    errorMessage.value = null

                    // Read here, before the two clear calls below receive the same state holders.
                    // Re-enrollment forces REENROLL_EXISTING_DEVICE; otherwise an unknown-device
                    // choice wins over a generic one, and both null gives null.
                    val preferredActionForPendingLogin = if (requiresReenrollment) {
                        "REENROLL_EXISTING_DEVICE"
                    } else {
                        pendingUnknownDevicePreferredAction.value
                            ?: pendingGenericPreferredDeviceAction.value
                    }

                    // The repository is initialised with the context and then logged out before
                    // the device flow opens, so no session from earlier remains tied to this
                    // attempt.
                    AuthRepository.init(context)
                    AuthRepository.logout(context)

                    // Pending device-action bookkeeping starts only for add or replace flows. Its
                    // email is the server's, trimmed and lowercased, falling back to the
                    // lowercased username; the device model falls back to deviceIdentity's.
                    if (!requiresReenrollment) {
                        PendingDeviceActionManager.start(
                            context = context,
                            email = json
                                ?.optString("email")
                                ?.trim()
                                ?.takeIf { it.isNotBlank() }
                                ?.lowercase()
                                ?: trimmedUsername.lowercase(),
                            options = parseStringList(json, "existing_device_descriptions"),
                            currentDeviceModel = json
                                ?.optString("current_device_model")
                                ?.trim()
                                ?.takeIf { it.isNotBlank() }
                                ?: deviceIdentity.deviceModel,
                            availableActionCodes = parseDeviceActionOptions(json).map { it.code },
                        )
                    }
                    // Re-enrollment flows instead set the lock through the shared helper, which
                    // also receives the phone-login states.
                    if (requiresReenrollment) {
                        markReenrollmentLocked(
                            context = context,
                            reenrollmentLocked = reenrollmentLocked,
                            loginMethod = loginMethod,
                            phoneLoginVerificationMessage = phoneLoginVerificationMessage,
                            phoneLoginSuccessDialogVisible = phoneLoginSuccessDialogVisible,
                            pendingPhoneLoginCompletion = pendingPhoneLoginCompletion,
                        )
                    }

                    clearUnknownDeviceIncidentLoginState(
                        context = context,
                        pendingUnknownDeviceIncidentToken = pendingUnknownDeviceIncidentToken,
                        pendingUnknownDevicePreferredAction = pendingUnknownDevicePreferredAction,
                    )

                    clearGenericPreferredDeviceAction(
                        context = context,
                        pendingGenericPreferredDeviceAction = pendingGenericPreferredDeviceAction,
                    )

                    // Hands the flow over with the token and the parsed action options. The
                    // context email is the lowercased username, and the token lifetime defaults to
                    // 900 seconds when the field is missing or the body did not parse.
                    openDeviceActionEntry(
                        onNewDeviceActionRequired = onNewDeviceActionRequired,
                        pendingReenrollmentEntryContext = pendingReenrollmentEntryContext,
                        context = DeviceAdditionEntryContext(
                            message = entryMessage,
                            userId = json?.optString("user_id").orEmpty(),
                            fullName = json?.optString("full_name").orEmpty(),
                            email = trimmedUsername.lowercase(),
                            deviceActionToken = deviceActionToken,
                            deviceActionTokenExpiresInSeconds = json?.optInt("device_action_token_expires_in_seconds", 900) ?: 900,
                            actions = parseDeviceActionOptions(json),
                            rememberMe = rememberMe.value,
                            preferredAction = preferredActionForPendingLogin,
                            preferredSourceDeviceId = json?.optString("preferred_source_device_id")?.trim()?.takeIf { it.isNotBlank() },
                            restoreReenrollment = requiresReenrollment,
                        ),
                    )

                    return@handling
                }

                // Reached when a device action is required but no usable token came back. The lock
                // is still set for re-enrollment codes, and then the fixed Hebrew error is shown.
                if (requiresReenrollment) {
                    markReenrollmentLocked(
                        context = context,
                        reenrollmentLocked = reenrollmentLocked,
                        loginMethod = loginMethod,
                        phoneLoginVerificationMessage = phoneLoginVerificationMessage,
                        phoneLoginSuccessDialogVisible = phoneLoginSuccessDialogVisible,
                        pendingPhoneLoginCompletion = pendingPhoneLoginCompletion,
                    )
                }

                errorMessage.value =
                    "לא התקבל אישור מאובטח לפתיחת תהליך עדכון נתוני הטלפון, הוספה או החלפת מכשיר. יש לנסות להתחבר מחדש."

                return@handling
            }

            // The helper receives the server's trimmed email and resend token, either of which may
            // be null, together with the login field states it may change.
            if (errorCode == "EMAIL_NOT_VERIFIED") {
                Log.i("FLOW", "EMAIL VERIFICATION REQUIRED AS HTTP ERROR")

                showEmailNotVerifiedDialog(
                    context = context,
                    loginMethod = loginMethod,
                    username = username,
                    pendingEmailVerificationEmail = pendingEmailVerificationEmail,
                    pendingEmailVerificationResendToken = pendingEmailVerificationResendToken,
                    passwordAutoFilledLocked = passwordAutoFilledLocked,
                    password = password,
                    passwordVisible = passwordVisible,
                    pendingEmailVerificationResendAfterDialog = pendingEmailVerificationResendAfterDialog,
                    dialogTitle = dialogTitle,
                    errorMessage = errorMessage,
                    email = emailVerificationEmail,
                    emailVerificationResendToken = emailVerificationResendToken,
                )

                return@handling
            }

            // Consulted only after none of the explicit codes above matched; it receives the
            // status, the code and the raw body text. When it matches, the lock is set, the
            // re-enrollment form is hidden, and a fixed title and message are shown.
            if (
                isReenrollmentRequiredResponse(
                    httpCode = httpResponse.code(),
                    errorCode = errorCode,
                    rawBody = httpErrorBody,
                )
            ) {
                markReenrollmentLocked(
                    context = context,
                    reenrollmentLocked = reenrollmentLocked,
                    loginMethod = loginMethod,
                    phoneLoginVerificationMessage = phoneLoginVerificationMessage,
                    phoneLoginSuccessDialogVisible = phoneLoginSuccessDialogVisible,
                    pendingPhoneLoginCompletion = pendingPhoneLoginCompletion,
                )

                showReenrollmentForm.value = false
                dialogTitle.value = "נדרש תהליך אבטחה למכשיר"

                errorMessage.value =
                    "השרת דרש עדכון מאובטח של נתוני הטלפון, אך לא החזיר אסימון פעולה חתום. יש לנסות להתחבר מחדש. בעדכון נתוני הטלפון האישור מתבצע באמצעות קישור מאובטח במייל ולאחריו חתימה קריפטוגרפית מהמכשיר."

                return@handling
            }

            // A PASSWORD_MUST_CHANGE without a non-blank token is not handled here and falls
            // through to the generic message below.
            if (errorCode == "PASSWORD_MUST_CHANGE") {
                if (!passwordChangeToken.isNullOrBlank()) {
                    Log.d("FLOW", "PASSWORD CHANGE REQUIRED FROM HTTP ERROR")

                    pendingMandatoryPasswordChangeToken.value = passwordChangeToken
                    dialogTitle.value = "הודעה"

                    errorMessage.value =
                        "זוהי סיסמה להתחברות ראשונית. עליך להחליף לסיסמה קבועה"

                    return@handling
                }
            }

            // Fallback for every other error; the HTTP status is passed along with the code and
            // the backend message.
            errorMessage.value = loginErrorMessage(
                code = errorCode,
                backendMessage = backendMessage,
                httpStatusCode = httpResponse.code(),
            )

            return@handling
        }

        // A 2xx response can still carry a device-action requirement or success false, so the body
        // is inspected before the login is treated as successful. The body may also be null.
        val body = httpResponse.body()

        // Mirrors the error-path check on the typed body. A null body fails every comparison and
        // moves on to the next check.
        if (
            body?.new_device_action_required == true ||
            body?.code == "NEW_DEVICE_ACTION_REQUIRED" ||
            body?.code == "DEVICE_REPLACEMENT_REQUIRED" ||
            body?.code == "DEVICE_REENROLLMENT_REQUIRED" ||
            body?.code == "RE_ENROLLMENT_REQUIRED" ||
            body?.code == "RESTORE_REENROLLMENT_REQUIRED"
        ) {
            // body is non-null here because each condition above requires it.
            val deviceActionToken = body.device_action_token?.trim().orEmpty()

            val requiresReenrollment =
                body?.code == "DEVICE_REENROLLMENT_REQUIRED" ||
                body?.code == "RE_ENROLLMENT_REQUIRED" ||
                body?.code == "RESTORE_REENROLLMENT_REQUIRED" ||
                body?.restore_reenrollment == true

            if (deviceActionToken.isNotBlank()) {
                SessionManager.saveLastLoginEmail(
                    context = context,
                    email = trimmedUsername,
                )

                val entryMessage = if (body.unknown_device_phone_incident == true) {
                    buildUnknownDeviceIncidentEntryMessage(
                        title = body.incident_title,
                        incidentPhoneNumber = body.incident_phone_number,
                        phoneRole = body.incident_phone_role,
                        expectedDeviceDescription = body.incident_expected_device_description,
                        fallbackMessage = body.message,
                    )
                } else {
                    body.message
                        .takeIf { it.isNotBlank() }
                        ?: "נדרש תהליך מאובטח לעדכון נתוני הטלפון, הוספה או החלפת המכשיר"
                }

                errorMessage.value = null

                val preferredActionForPendingLogin = if (requiresReenrollment) {
                    "REENROLL_EXISTING_DEVICE"
                } else {
                    pendingUnknownDevicePreferredAction.value
                        ?: pendingGenericPreferredDeviceAction.value
                }

                AuthRepository.init(context)
                AuthRepository.logout(context)

                if (!requiresReenrollment) {
                    // Unlike the error path, options and action codes come straight from the typed
                    // body and may be null. The server email is trimmed and lowercased but not
                    // blank-filtered.
                    PendingDeviceActionManager.start(
                        context = context,
                        email = body.email
                            ?.trim()
                            ?.lowercase()
                            ?: trimmedUsername.lowercase(),
                        options = body.existing_device_descriptions,
                        currentDeviceModel = body.current_device_model
                            ?: deviceIdentity.deviceModel,
                        availableActionCodes = body.actions?.map { action -> action.code },
                    )
                }
                if (requiresReenrollment) {
                    markReenrollmentLocked(
                        context = context,
                        reenrollmentLocked = reenrollmentLocked,
                        loginMethod = loginMethod,
                        phoneLoginVerificationMessage = phoneLoginVerificationMessage,
                        phoneLoginSuccessDialogVisible = phoneLoginSuccessDialogVisible,
                        pendingPhoneLoginCompletion = pendingPhoneLoginCompletion,
                    )
                }

                clearUnknownDeviceIncidentLoginState(
                    context = context,
                    pendingUnknownDeviceIncidentToken = pendingUnknownDeviceIncidentToken,
                    pendingUnknownDevicePreferredAction = pendingUnknownDevicePreferredAction,
                )

                clearGenericPreferredDeviceAction(
                    context = context,
                    pendingGenericPreferredDeviceAction = pendingGenericPreferredDeviceAction,
                )

                // actions defaults to an empty list and the token lifetime to 900 seconds when the
                // body omits them.
                openDeviceActionEntry(
                    onNewDeviceActionRequired = onNewDeviceActionRequired,
                    pendingReenrollmentEntryContext = pendingReenrollmentEntryContext,
                    context = DeviceAdditionEntryContext(
                        message = entryMessage,
                        userId = body.user_id.orEmpty(),
                        fullName = body.full_name.orEmpty(),
                        email = trimmedUsername.lowercase(),
                        deviceActionToken = deviceActionToken,
                        deviceActionTokenExpiresInSeconds = body.device_action_token_expires_in_seconds ?: 900,
                        actions = body.actions ?: emptyList(),
                        rememberMe = rememberMe.value,
                        preferredAction = preferredActionForPendingLogin,
                        preferredSourceDeviceId = body.preferred_source_device_id,
                        restoreReenrollment = requiresReenrollment,
                    ),
                )

                return@handling
            }

            // Same no-token ending as the error path: lock for re-enrollment codes, then the fixed
            // error.
            if (requiresReenrollment) {
                markReenrollmentLocked(
                    context = context,
                    reenrollmentLocked = reenrollmentLocked,
                    loginMethod = loginMethod,
                    phoneLoginVerificationMessage = phoneLoginVerificationMessage,
                    phoneLoginSuccessDialogVisible = phoneLoginSuccessDialogVisible,
                    pendingPhoneLoginCompletion = pendingPhoneLoginCompletion,
                )
            }

            errorMessage.value =
                "לא התקבל אישור מאובטח לפתיחת תהליך עדכון נתוני הטלפון, הוספה או החלפת מכשיר. יש לנסות להתחבר מחדש."

            return@handling
        }

        // Reached for a null body or success false. The sub-branches match the error path's codes,
        // using body fields in place of parsed JSON.
        if (body == null || !body.success) {
            if (body?.code == "RESTORE_REENROLLMENT_TOKEN_INVALID_OR_EXPIRED") {
                RestoreReenrollmentManager.clearPendingRestore(context)

                dialogTitle.value = "קישור עדכון נתוני הטלפון אינו תקף"

                errorMessage.value =
                    body
                        ?.message
                        ?.takeIf { it.isNotBlank() }
                        ?: "קישור עדכון נתוני הטלפון אינו תקף או שפג תוקפו. יש להשתמש בקישור העדכני מהמייל."

                return@handling
            }

            if (body?.code == "UNKNOWN_DEVICE_INCIDENT_TOKEN_INVALID_OR_EXPIRED") {
                clearUnknownDeviceIncidentLoginState(
                    context = context,
                    pendingUnknownDeviceIncidentToken = pendingUnknownDeviceIncidentToken,
                    pendingUnknownDevicePreferredAction = pendingUnknownDevicePreferredAction,
                )

                dialogTitle.value = "קישור אבטחה אינו תקף"

                errorMessage.value =
                    body
                        ?.message
                        ?.takeIf { it.isNotBlank() }
                        ?: "קישור האבטחה אינו תקף או שפג תוקפו. יש לפתוח קישור חדש מהמייל."

                return@handling
            }

            if (body?.code == "EMAIL_NOT_VERIFIED") {
                Log.i("FLOW", "EMAIL VERIFICATION REQUIRED DURING LOGIN")

                showEmailNotVerifiedDialog(
                    context = context,
                    loginMethod = loginMethod,
                    username = username,
                    pendingEmailVerificationEmail = pendingEmailVerificationEmail,
                    pendingEmailVerificationResendToken = pendingEmailVerificationResendToken,
                    passwordAutoFilledLocked = passwordAutoFilledLocked,
                    password = password,
                    passwordVisible = passwordVisible,
                    pendingEmailVerificationResendAfterDialog = pendingEmailVerificationResendAfterDialog,
                    dialogTitle = dialogTitle,
                    errorMessage = errorMessage,
                    email = body?.email,
                    emailVerificationResendToken = body?.email_verification_resend_token,
                )

                return@handling
            }

            if (body?.code == "PASSWORD_MUST_CHANGE") {
                // Here a null or empty token falls through to the generic failure message.
                if (!body.password_change_token.isNullOrEmpty()) {
                    Log.d("FLOW", "PASSWORD CHANGE REQUIRED")

                    pendingMandatoryPasswordChangeToken.value = body.password_change_token
                    dialogTitle.value = "הודעה"

                    errorMessage.value =
                        "זוהי סיסמה להתחברות ראשונית. עליך להחליף לסיסמה קבועה"

                    return@handling
                }
            }

            Log.d("FLOW", "LOGIN FAILED: code=${body?.code} message=${body?.message}")

            // No HTTP status is passed on this path, since the request itself succeeded.
            errorMessage.value = loginErrorMessage(
                code = body?.code,
                backendMessage = body?.message,
            )

            return@handling
        }

        // From here on body is non-null and success is true.
        Log.d("FLOW", "LOGIN SUCCESS")

        SessionManager.saveLastLoginEmail(
            context = context,
            email = trimmedUsername,
        )

        Log.d("SESSION", "LAST LOGIN EMAIL SAVED: $trimmedUsername")

        AuthRepository.init(context)

        // A null or empty token skips both saving and the background trust check; the user id and
        // biometric steps after this block still run.
        body.token?.let { token ->
            if (token.isNotEmpty()) {
                // persist follows the remember-me choice as it stands when the response is
                // handled.
                AuthRepository.saveToken(
                    token = token,
                    persist = rememberMe.value,
                )

                Log.d("SESSION", "LOGIN TOKEN SAVED persist=${rememberMe.value}")

                // Launched in a new IO scope and not awaited, so it runs alongside the profile
                // fetch and the biometric continuation below; its writes can land after those
                // steps.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val repository = UserRepository(context)
                        // Token and user id are read back from the repository rather than from the
                        // response. If either is null, the check is skipped and nothing is
                        // changed.
                        val token =
                            AuthRepository.getToken()
                                ?: return@launch

                        val userId =
                            AuthRepository.getUserId()
                                ?: return@launch

                        val actualDeviceId = DeviceIdentityProvider.getOrCreateDeviceId(context)
                        // The server check uses the device id read or created through
                        // DeviceIdentityProvider, with the token sent as a Bearer header.
                        val isCurrentDeviceTrusted = repository.checkDeviceTrusted(
                            token = "Bearer $token",
                            userId = userId,
                            deviceId = actualDeviceId,
                        )

                        AuthRepository.saveCurrentDeviceTrusted(isCurrentDeviceTrusted)

                        Log.d("SESSION", "TRUSTED STATUS SYNCED AFTER LOGIN: $isCurrentDeviceTrusted deviceId=$actualDeviceId")

                        // An untrusted device loses its pending registration credentials, and
                        // biometric login is turned off.
                        if (!isCurrentDeviceTrusted) {
                            AuthRepository.clearPendingRegistrationCredentials(context)
                            AuthRepository.saveBiometricEnabled(false)

                            Log.d("SESSION", "US66 BIOMETRIC CLEARED ON LOGIN: device is not trusted")
                        } else {
                            // A trusted status whose device id differs from this phone's id gets
                            // the same clearing. For example, server id "dev-1" against local
                            // "dev-2" turns biometrics off, while the trusted flag saved above
                            // stays true.
                            val trustedStatusDeviceId = repository.getTrustedStatusDeviceId(
                                token = "Bearer $token",
                                userId = userId,
                            )

                            if (trustedStatusDeviceId != actualDeviceId) {
                                AuthRepository.clearPendingRegistrationCredentials(context)
                                AuthRepository.saveBiometricEnabled(false)

                                Log.d(
                                    "SESSION",
                                    "US66 BIOMETRIC CLEARED ON LOGIN: trusted status deviceId=$trustedStatusDeviceId actualDeviceId=$actualDeviceId",
                                )
                            }
                        }
                    } catch (error: Exception) {
                        // Any failure in the check first clears credentials and turns biometric
                        // login off, then falls back to a local decision.
                        AuthRepository.clearPendingRegistrationCredentials(context)
                        AuthRepository.saveBiometricEnabled(false)

                        Log.e("SESSION", "FAILED TO VERIFY TRUSTED STATUS AFTER LOGIN", error)

                        try {
                            val localTrustedDeviceId =
                                AuthRepository.getTrustedDeviceId()

                            val actualDeviceId =
                                DeviceIdentityProvider.getOrCreateDeviceId(context)

                            // Trusted only when the locally stored trusted id is non-blank and
                            // equal to this device's id: stored "A" with actual "A" gives true,
                            // and a stored null or "" gives false.
                            AuthRepository.saveCurrentDeviceTrusted(
                                !localTrustedDeviceId.isNullOrBlank() &&
                                        localTrustedDeviceId == actualDeviceId,
                            )

                            Log.d(
                                "SESSION",
                                "TRUSTED STATUS FALLBACK AFTER LOGIN: localTrustedDeviceId=$localTrustedDeviceId actualDeviceId=$actualDeviceId",
                            )
                        } catch (fallbackError: Exception) {
                            // If even the local fallback throws, the device is recorded as
                            // untrusted.
                            AuthRepository.saveCurrentDeviceTrusted(false)

                            Log.e("SESSION", "FAILED TO SAVE TRUSTED STATUS FALLBACK AFTER LOGIN", fallbackError)
                        }
                    }
                }
            }
        }

        // Runs only when the response carries a user id, and unlike the trust check it is awaited.
        body.user_id?.let { userId ->
            SessionManager.saveUserId(context, userId)
            Log.d("SESSION", "USER ID SAVED FROM LOGIN: $userId")

            try {
                // Any exception here or in the save below is logged and does not stop the login.
                val profileResponse = withContext(Dispatchers.IO) {
                    // The token saved above goes with the request (AuthInterceptor); a failed
                    // response only leaves the phone number null.
                    fetchProfileResponse(context)
                }

                val profileBody = if (profileResponse.isSuccessful) {
                    profileResponse.body()
                } else {
                    Log.e("SESSION", "PROFILE FETCH FAILED")
                    null
                }

                val profilePhoneNumber = profileBody?.phone_number

                // The user id is used as the trusted identity id, no device token is passed, and
                // the key alias is fixed. Flags are persisted immediately only when a non-blank
                // phone number came back.
                AuthRepository.saveTrustedDeviceIdentity(
                    context = context,
                    trustedDeviceIdentityId = userId,
                    trustedDeviceToken = null,
                    registeredPhoneNumber = profilePhoneNumber,
                    keyAlias = "verifro_device_key",
                    persistFlagsImmediately = !profilePhoneNumber.isNullOrBlank(),
                )

                Log.d(
                    "SESSION",
                    "TRUSTED DEVICE IDENTITY SAVED FROM LOGIN: userId=$userId phone=$profilePhoneNumber",
                )
            } catch (error: Exception) {
                Log.e("SESSION", "FAILED TO SAVE TRUSTED DEVICE IDENTITY FROM LOGIN", error)
            }
        }

        // Resets error text and the re-enrollment form left from earlier attempts, then drops
        // pending registration credentials.
        errorMessage.value = null
        showReenrollmentForm.value = false

        AuthRepository.clearPendingRegistrationCredentials(context)

        // onLoginSuccess is not called directly; it is passed as the continuation of the biometric
        // step, which also receives the lock and biometric-permission states.
        continueAfterBiometricEnrollment(
            context = context,
            activity = biometricActivity,
            reenrollmentLocked = reenrollmentLocked,
            biometricLoginAllowed = biometricLoginAllowed,
            pendingBiometricEnrollmentContinuation = pendingBiometricEnrollmentContinuation,
            dialogTitle = dialogTitle,
            errorMessage = errorMessage,
            usernameOrEmail = trimmedUsername,
            onContinue = { onLoginSuccess() },
        )
    }

    // This line can also run while the background trust check launched above is still in progress.
    isLoading.value = false
}
