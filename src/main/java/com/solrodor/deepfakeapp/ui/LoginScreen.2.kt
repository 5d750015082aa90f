package com.solrodor.deepfakeapp.ui

import androidx.activity.compose.BackHandler
import androidx.biometric.BiometricManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.solrodor.deepfakeapp.RestoreReenrollmentManager
import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import com.solrodor.deepfakeapp.deviceaddition.DeviceAdditionEntryContext
import com.solrodor.deepfakeapp.security.BiometricLoginManager
import com.solrodor.deepfakeapp.session.AuthRepository
import com.solrodor.deepfakeapp.session.SessionManager
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,
    onBack: () -> Unit,
    onPasswordChangeRequired: (String) -> Unit = {},
    onNewDeviceActionRequired: (DeviceAdditionEntryContext) -> Unit = {},
    onForgotPassword: () -> Unit,
    autoStartBiometric: Boolean = false,
    entryMethod: LoginEntryMethod? = null,
) {
    val context = LocalContext.current
    val activity = findFragmentActivity(context)
    val BIOMETRIC_TAG = "BIOMETRIC_LOGIN"
    val phoneLoginAllowed = true
    AuthRepository.init(context)
    val reenrollmentLocked = remember { mutableStateOf(RestoreReenrollmentManager.isDeviceReenrollmentLocked(context)) }

    // Load last email - EMPTY password for security
    val savedEmail = SessionManager.getLastLoginEmail(context)
    val emailState = remember { mutableStateOf(TextFieldValue(savedEmail, selection = TextRange(savedEmail.length))) }
    val passwordState = remember { mutableStateOf(TextFieldValue("")) }
    val passwordAutoFilledLocked = remember { mutableStateOf(false) }
    // For phone number login
    val phoneNumberState = remember { mutableStateOf(TextFieldValue("")) }

    val loginMethod = remember(entryMethod) {
        mutableStateOf(
            when (entryMethod) {
                null -> LoginMethod.EMAIL_PASSWORD
                LoginEntryMethod.PHONE_NUMBER -> LoginMethod.PHONE_NUMBER
                LoginEntryMethod.BIOMETRIC -> LoginMethod.BIOMETRIC
                LoginEntryMethod.EMAIL_PASSWORD -> LoginMethod.EMAIL_PASSWORD
            }
        )
    }

    val phoneLoginVerificationMessage = remember { mutableStateOf("") }
    val rememberMe = remember { mutableStateOf(true) } // checked by default
    val passwordVisible = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val dialogTitle = remember { mutableStateOf("הודעה") }
    val isLoading = remember { mutableStateOf(false) }
    val showReenrollmentForm = remember { mutableStateOf(false) }
    val pendingEmailVerificationResendToken = remember { mutableStateOf<String?>(null) }
    val pendingEmailVerificationEmail = remember { mutableStateOf<String?>(null) }
    val pendingEmailVerificationResendAfterDialog = remember { mutableStateOf(false) }
    val pendingMandatoryPasswordChangeToken = remember { mutableStateOf<String?>(null) }
    val pendingUnknownDeviceIncidentToken = remember { mutableStateOf<String?>(null) }
    val pendingUnknownDevicePreferredAction = remember { mutableStateOf<String?>(null) }
    val pendingGenericPreferredDeviceAction = remember { mutableStateOf<String?>(null) }
    val phoneLoginSuccessDialogVisible = remember { mutableStateOf(false) }
    val pendingPhoneLoginCompletion = remember { mutableStateOf<PendingPhoneLoginCompletion?>(null) }
    val pendingReenrollmentEntryContext = remember { mutableStateOf<DeviceAdditionEntryContext?>(null) }

    // Evaluated once per activity; any exception from the capability check becomes null, which
    // later falls into the generic "not available right now" message rather than a specific one.
    val biometricStrongAuthResult = remember(activity) {
        activity?.let {
            runCatching {
                BiometricLoginManager.biometricStrongAuthResult(it)
            }.getOrNull()
        }
    }
    val biometricStatusMessage = when (biometricStrongAuthResult) {
        BiometricManager.BIOMETRIC_SUCCESS -> null
        BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ->
            "התחברות ביומטרית אינה זמינה. עליך להגדיר כניסה באמצעות טביעת אצבע או זיהוי פנים במכשיר זה."
        BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE,
        BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED ->
            "התחברות ביומטרית אינה נתמכת במכשיר זה."
        else ->
            "התחברות ביומטרית אינה זמינה כרגע במכשיר זה."
    }

    // biometric available based on capability/registration
    val hasSavedBiometric = remember(context, savedEmail) {
        val normalizedEmail = savedEmail.trim().lowercase()
        normalizedEmail.isNotBlank() && BiometricLoginManager.isEnrollmentActive(context, normalizedEmail)
    }
    // Keyed on every input it reads, so losing the re-enrollment lock or a change in strong-auth
    // capability recomputes eligibility instead of keeping a stale value from first composition.
    val biometricLoginAllowed = remember(
        reenrollmentLocked.value,
        context,
        savedEmail,
        activity,
        biometricStrongAuthResult,
    ) {
        val normalizedEmail = savedEmail.trim().lowercase()
        mutableStateOf(
            activity != null &&
                normalizedEmail.isNotBlank() &&
                !reenrollmentLocked.value &&
                hasSavedBiometric &&
                biometricStrongAuthResult == BiometricManager.BIOMETRIC_SUCCESS &&
                runCatching { BiometricLoginManager.hasKey() }.getOrDefault(false)
        )
    }
    val pendingBiometricEnrollmentContinuation = remember { mutableStateOf<(() -> Unit)?>(null) }

    LaunchedEffect(savedEmail, reenrollmentLocked.value, activity, biometricLoginAllowed.value) {
        val normalizedEmail = savedEmail.trim().lowercase()
        android.util.Log.d(
            BIOMETRIC_TAG,
            "Login eligibility: emailPresent=${normalizedEmail.isNotBlank()} enrollmentActive=${normalizedEmail.isNotBlank() && BiometricLoginManager.isEnrollmentActive(context, normalizedEmail)} hasKey=${runCatching { BiometricLoginManager.hasKey() }.getOrDefault(false)} reenrollmentLocked=${reenrollmentLocked.value} strongAuthResult=${activity?.let { runCatching { BiometricLoginManager.biometricStrongAuthResult(it) }.getOrNull() } ?: "NO_ACTIVITY"} biometricLoginAllowed=${biometricLoginAllowed.value}"
        )
    }

    // Avoid auto-auth loops: prevent repeated auto-start attempts in the same composition session.
    val biometricAutoStartConsumed = remember { mutableStateOf(false) }

    LaunchedEffect(autoStartBiometric, biometricLoginAllowed.value) {
        if (autoStartBiometric && biometricLoginAllowed.value && !biometricAutoStartConsumed.value) {
            biometricAutoStartConsumed.value = true
            loginMethod.value = LoginMethod.BIOMETRIC
            // Auto-start fires at most once per composition: the consumed flag is set before the
            // prompt starts, so later changes to biometricLoginAllowed cannot launch a second
            // prompt while this one is running.
            startBiometricLogin(activity, context, dialogTitle, errorMessage, isLoading, onLoginSuccess, rememberMe)
        }
    }

    // Swallow back presses while the device is locked for re-enrollment.
    BackHandler(enabled = reenrollmentLocked.value) { }

    LaunchedEffect(reenrollmentLocked.value) {
        if (reenrollmentLocked.value) {
            // Forced to EMAIL_PASSWORD because the phone field is not shown while locked, so a
            // PHONE_NUMBER method would leave the Continue button pointing at a hidden input.
            loginMethod.value = LoginMethod.EMAIL_PASSWORD
            phoneLoginVerificationMessage.value = ""
            val requestId = RestoreReenrollmentManager.pendingDeviceReenrollmentRequestId(context)
            if (!requestId.isNullOrBlank()) {
                // Only a non-blank stored request id resumes the re-enrollment flow; with none,
                // the screen stays locked on email/password with the phone fields hidden and back
                // presses swallowed.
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
                    requestId = requestId,
                    approvalMessage = "ממשיכים את בקשת עדכון נתוני הטלפון הפעילה.",
                )
            }
        }
    }

    LaunchedEffect(Unit) {
        AuthRepository.init(context)
        val pendingEmail = AuthRepository.getPendingRegistrationEmail(context)
            ?.trim()
            ?.lowercase()
            .orEmpty()
        val pendingPassword = AuthRepository.getPendingRegistrationTemporaryPassword(context)
            ?.trim()
            .orEmpty()
        // Prefill happens only when both email and temporary password are present; a half-stored
        // pair is ignored and the fields keep their previous contents.
        if (pendingEmail.isNotBlank() && pendingPassword.isNotBlank()) {
            loginMethod.value = LoginMethod.EMAIL_PASSWORD
            emailState.value = TextFieldValue(pendingEmail, TextRange(pendingEmail.length))
            passwordState.value = TextFieldValue(pendingPassword, TextRange(pendingPassword.length))
            // Locking the password field keeps the prefilled temporary password from being edited;
            // only the pending-registration and temporary-login paths set this flag, and nothing
            // on this screen clears it.
            passwordAutoFilledLocked.value = true
            passwordVisible.value = false
            SessionManager.saveLastLoginEmail(context, pendingEmail)
            android.util.Log.d("FLOW", "PENDING REGISTRATION CREDENTIALS PREFILLED SECURELY")
        }
    }

    // Show reminder after re-enrollment completion.
    LaunchedEffect(Unit) {
        val prefs = context.getSharedPreferences("verifro_reenrollment_state", android.content.Context.MODE_PRIVATE)
        val shouldShow = prefs.getBoolean("reenrollment_login_form_required", false)
        val prefillCode = prefs.getString("reenrollment_prefill_code", null)
            ?.trim()
            ?.filter { it.isDigit() }
            ?.take(6)
        val deviceLinkExpiresAtMs = prefs.getLong("reenrollment_link_expires_at", 0L)
        if (shouldShow) {
            // The one-shot flag and its link data are removed before the dialog is shown, so a
            // recomposition or a later visit does not show the reminder again.
            prefs.edit()
                .remove("reenrollment_login_form_required")
                .remove("reenrollment_prefill_code")
                .remove("reenrollment_link_token")
                .remove("reenrollment_link_expires_at")
                .apply()
            showReenrollmentForm.value = false
            dialogTitle.value = "מסלול האבטחה עודכן"
            val now = System.currentTimeMillis()
            // A stored expiry of 0 means no expiry was recorded, so it picks the non-expired
            // message instead of treating the link as expired.
            errorMessage.value = if (deviceLinkExpiresAtMs > 0L && now > deviceLinkExpiresAtMs) {
                "הקישור הישן פג תוקף. התחבר מחדש. אם נדרשת הפעלה מחדש, האישור יתבצע באמצעות קישור מאובטח במייל ולאחריו חתימה קריפטוגרפית מהמכשיר."
            } else {
                "אין עוד אישור מכשיר באמצעות קוד שמוזן באפליקציה. התחבר מחדש; אם נדרשת הפעלה מחדש, יישלח קישור מאובטח למייל ולאחר אישורו תושלם חתימה קריפטוגרפית מהמכשיר."
            }
        }
    }

    // Resume a pending unknown-device incident opened from the security email link.
    LaunchedEffect(Unit) {
        val preferences = context.getSharedPreferences(
            "verifro_unknown_device_phone_incident",
            android.content.Context.MODE_PRIVATE,
        )
        if (!preferences.getBoolean("pending", false)) return@LaunchedEffect
        val incidentToken = preferences.getString("token", null)?.trim().orEmpty()
        val pendingEmail = preferences.getString("email", null)?.trim()?.lowercase().orEmpty()
        // Only the three known device actions survive; any other value, in any case, becomes null,
        // which means no preferred action.
        val preferredAction = preferences.getString("preferred_action", null)
            ?.trim()
            ?.uppercase(Locale.US)
            ?.takeIf {
                it == "REPLACE_EXISTING_DEVICE" ||
                    it == "ADD_ADDITIONAL_DEVICE" ||
                    it == "REENROLL_EXISTING_DEVICE"
            }
        // A pending flag without a token clears the whole incident store, so the broken link is
        // reported once and not on every later visit.
        if (incidentToken.isBlank()) {
            preferences.edit().clear().apply()
            pendingUnknownDeviceIncidentToken.value = null
            dialogTitle.value = "קישור אבטחה אינו תקין"
            errorMessage.value = "קישור האבטחה חסר או אינו תקין. יש לפתוח מחדש את הקישור מהמייל."
        } else {
            pendingUnknownDeviceIncidentToken.value = incidentToken
            pendingUnknownDevicePreferredAction.value = preferredAction
            loginMethod.value = LoginMethod.EMAIL_PASSWORD
            phoneLoginVerificationMessage.value = ""
            if (pendingEmail.isNotBlank()) {
                emailState.value = TextFieldValue(pendingEmail, TextRange(pendingEmail.length))
                SessionManager.saveLastLoginEmail(context, pendingEmail)
            }
        }
    }

    // Load a generic preferred device action saved before login.
    LaunchedEffect(Unit) {
        val preferences = context.getSharedPreferences(
            "verifro_preferred_device_action",
            android.content.Context.MODE_PRIVATE,
        )
        pendingGenericPreferredDeviceAction.value = preferences
            .getString("preferred_action", null)
            ?.trim()
            ?.uppercase(Locale.US)
            ?.takeIf {
                it == "REPLACE_EXISTING_DEVICE" ||
                    it == "ADD_ADDITIONAL_DEVICE" ||
                    it == "REENROLL_EXISTING_DEVICE"
            }
    }

    // Redeem a pending temporary-login token and prefill the returned credentials.
    LaunchedEffect(Unit) {
        // While the device is locked for re-enrollment the temporary-login token is left
        // unredeemed and its preferences stay for a later visit.
        if (reenrollmentLocked.value) return@LaunchedEffect
        val preferences = context.getSharedPreferences(
            "verifro_temporary_login",
            android.content.Context.MODE_PRIVATE,
        )
        if (!preferences.getBoolean("pending", false)) return@LaunchedEffect

        val pendingEmail = preferences.getString("email", null)?.trim()?.lowercase().orEmpty()
        val pendingToken = preferences.getString("temporary_password_token", null)?.trim().orEmpty()
        loginMethod.value = LoginMethod.EMAIL_PASSWORD
        errorMessage.value = null
        if (pendingEmail.isNotBlank()) {
            emailState.value = TextFieldValue(pendingEmail, TextRange(pendingEmail.length))
        }
        // A pending entry with no token is discarded and reported right away without any network
        // call; the email, if present, is still prefilled above.
        if (pendingToken.isBlank()) {
            preferences.edit().clear().apply()
            dialogTitle.value = "פרטי כניסה זמניים"
            errorMessage.value = "קישור החזרה לאפליקציה אינו תקין. ניתן להשתמש באפשרות שכחתי סיסמה."
            return@LaunchedEffect
        }

        isLoading.value = true
        try {
            val deviceIdentity = DeviceIdentityProvider.getDeviceIdentity(context, null)
            val response = withContext(Dispatchers.IO) {
                DeviceIdentityProvider.redeemTemporaryPasswordLogin(
                    context = context,
                    token = pendingToken,
                    identity = deviceIdentity,
                )
            }
            val body = response.body()
            // The error body is read only on failure, and a body that is not JSON gives
            // parsedError = null instead of throwing, so the code and message lookups below fall
            // back to the typed body or the generic text.
            val errorBody = if (response.isSuccessful) null else response.errorBody()?.string()
            val parsedError = try {
                if (errorBody.isNullOrBlank()) null else JSONObject(errorBody)
            } catch (e: Exception) {
                null
            }
            val successEmail = body?.email?.trim()?.lowercase().orEmpty()
            val successPassword = body?.temporary_password.orEmpty()
            if (response.isSuccessful && body?.success == true && successEmail.isNotBlank() && successPassword.isNotBlank()) {
                emailState.value = TextFieldValue(successEmail, TextRange(successEmail.length))
                passwordState.value = TextFieldValue(successPassword, TextRange(successPassword.length))
                passwordAutoFilledLocked.value = true
                passwordVisible.value = false
                SessionManager.saveLastLoginEmail(context, successEmail)
                // The pending token is cleared only after the credentials are filled in, so a
                // failed write to the fields leaves it in place for a retry.
                preferences.edit().clear().apply()
                android.util.Log.d("FLOW", "SECURE TEMPORARY LOGIN CREDENTIALS PREFILLED")
            } else {
                val errorCode = body?.code ?: parsedError?.optString("code")
                val serverMessage = body?.message ?: parsedError?.optString("message")
                // HTTP 423 and a REENROLLMENT_LOCKED code lead to the same place; the request id
                // is taken from "reenrollment_request_id", then "request_id", and becomes null if
                // both are blank.
                if (response.code() == 423 || errorCode.equals("REENROLLMENT_LOCKED", ignoreCase = true)) {
                    val requestId = parsedError?.optString("reenrollment_request_id")?.trim().orEmpty()
                        .ifBlank { parsedError?.optString("request_id")?.trim().orEmpty() }
                        .ifBlank { null }
                    preferences.edit().clear().apply()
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
                        requestId = requestId,
                        approvalMessage = serverMessage,
                        email = pendingEmail,
                    )
                } else {
                    // Any 4xx response or an invalid or inactive token code drops the stored
                    // token, because the same token would fail again; 5xx and other errors keep it
                    // so the link can be retried.
                    if (response.code() in 400..499 || errorCode == "TEMPORARY_PASSWORD_LOGIN_TOKEN_INVALID" || errorCode == "TEMPORARY_PASSWORD_LOGIN_TOKEN_NOT_ACTIVE") {
                        preferences.edit().clear().apply()
                    }
                    dialogTitle.value = "פרטי כניסה זמניים"
                    errorMessage.value = serverMessage?.trim()?.ifBlank { null }
                        ?: "לא ניתן למלא את פרטי הכניסה. ניתן להשתמש באפשרות שכחתי סיסמה."
                }
            }
        } catch (error: Exception) {
            android.util.Log.e("FLOW", "SECURE TEMPORARY LOGIN REDEMPTION FAILED", error)
            dialogTitle.value = "פרטי כניסה זמניים"
            errorMessage.value = "שגיאת רשת. לא ניתן למלא כעת את פרטי הכניסה. נסה לפתוח שוב את הקישור מהמייל."
        } finally {
            isLoading.value = false
        }
    }

    // The method header is hidden while the device is locked or an unknown-device incident is
    // pending, so those flows always show the full screen layout even when an entry method was
    // passed in.
    val showMethodHeader = entryMethod != null && !reenrollmentLocked.value && pendingUnknownDeviceIncidentToken.value.isNullOrBlank()
    val headerTitle = when {
        reenrollmentLocked.value -> "עדכון נתוני הטלפון"
        showMethodHeader && entryMethod == LoginEntryMethod.PHONE_NUMBER -> "כניסה באמצעות מספר טלפון"
        showMethodHeader && entryMethod == LoginEntryMethod.BIOMETRIC -> "כניסה באמצעות זיהוי ביומטרי"
        showMethodHeader && entryMethod == LoginEntryMethod.EMAIL_PASSWORD -> "כניסה באמצעות מייל וסיסמה"
        else -> "כניסה למערכת"
    }
    // In selected-method mode the secondary action means "go back", not "quit the app".
    val headerButtonLabel = if (showMethodHeader) "חזרה" else "יציאה"

    PublicFlowScaffold(
        title = headerTitle,
        buttonText = headerButtonLabel,
        onButtonClick = onBack,
        showButton = !isLoading.value && !reenrollmentLocked.value,
        contentPadding = PaddingValues(0.dp),
    ) {
        // verticalScroll so the form can scroll when fields are revealed
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Spacer(modifier = Modifier.height(16.dp))
            if (!showReenrollmentForm.value) {
                if (showMethodHeader && entryMethod != null) {
                    LoginEntryMethodHeader(entryMethod)
                    Spacer(modifier = Modifier.height(20.dp))
                }

                // The biometric shortcut appears only in full-screen mode; when it is unavailable,
                // a reason is shown only if this device has a saved enrollment, so users who never
                // enrolled see nothing.
                if (!reenrollmentLocked.value && !showMethodHeader) {
                    CompositionLocalProvider(
                        LocalLayoutDirection provides LayoutDirection.Rtl
                    ) {
                        if (biometricLoginAllowed.value) {
                            TextButton(
                                onClick = {
                                    loginMethod.value = LoginMethod.BIOMETRIC
                                    startBiometricLogin(activity, context, dialogTitle, errorMessage, isLoading, onLoginSuccess, rememberMe)
                                },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !isLoading.value,
                            ) {
                                Text("כניסה באמצעות זיהוי ביומטרי")
                            }
                        } else if (hasSavedBiometric && biometricStatusMessage != null) {
                            Text(
                                text = biometricStatusMessage,
                                modifier = Modifier.fillMaxWidth(),
                                color = MaterialTheme.colorScheme.error,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                } else if (reenrollmentLocked.value) {
                    CompositionLocalProvider(
                        LocalLayoutDirection provides LayoutDirection.Rtl
                    ) {
                        Text(
                            text = "ממשיכים את בקשת עדכון נתוני הטלפון הפעילה.",
                            modifier = Modifier.fillMaxWidth(),
                            textAlign = TextAlign.Center,
                        )
                    }
                }

                // Notice shown while an unknown-device incident is pending.
                if (!pendingUnknownDeviceIncidentToken.value.isNullOrBlank()) {
                    Spacer(modifier = Modifier.height(8.dp))
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                        Text(
                            text = "כניסה באמצעות מייל וסיסמה",
                            modifier = Modifier.fillMaxWidth(),
                            textAlign = TextAlign.Center,
                        )
                    }
                }

                // In full-screen mode the email, password and phone fields are all shown together,
                // and typing in any of them switches loginMethod, which decides what the Continue
                // button submits.
                if (!showMethodHeader || loginMethod.value == LoginMethod.EMAIL_PASSWORD) {
                    Spacer(modifier = Modifier.height(16.dp))
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                        OutlinedTextField(
                            value = emailState.value,
                            onValueChange = {
                                emailState.value = it
                                loginMethod.value = LoginMethod.EMAIL_PASSWORD
                            },
                            label = { Text("מייל") },
                            singleLine = true,
                            enabled = !isLoading.value,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                        OutlinedTextField(
                            value = passwordState.value,
                            onValueChange = {
                                if (!passwordAutoFilledLocked.value) {
                                    passwordState.value = it
                                    loginMethod.value = LoginMethod.EMAIL_PASSWORD
                                }
                            },
                            label = { Text("סיסמה") },
                            singleLine = true,
                            enabled = !isLoading.value,
                            visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }

                // PHONE NUMBER VERIFICATION FIELDS
                if (!reenrollmentLocked.value && (!showMethodHeader || loginMethod.value == LoginMethod.PHONE_NUMBER)) {
                    Spacer(modifier = Modifier.height(16.dp))
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                        OutlinedTextField(
                            value = phoneNumberState.value,
                            onValueChange = {
                                phoneNumberState.value = it
                                loginMethod.value = LoginMethod.PHONE_NUMBER
                            },
                            label = { Text("מספר טלפון") },
                            singleLine = true,
                            enabled = phoneLoginAllowed && !isLoading.value,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    if (showMethodHeader && !phoneLoginAllowed) {
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = "לא ניתן להיכנס באמצעות מספר הטלפון מהמכשיר הזה. יש לחזור ולבחור כניסה באמצעות מייל וסיסמה.",
                            modifier = Modifier.fillMaxWidth(),
                            color = MaterialTheme.colorScheme.error,
                            textAlign = TextAlign.Center,
                        )
                    }
                }

                if (showMethodHeader && loginMethod.value == LoginMethod.BIOMETRIC) {
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        text = if (biometricLoginAllowed.value) {
                            "הזיהוי הביומטרי פעיל ומוכן לשימוש במכשיר זה"
                        } else {
                            "כניסה ביומטרית אינה זמינה כרגע במכשיר זה"
                        },
                        modifier = Modifier.fillMaxWidth(),
                        color = if (biometricLoginAllowed.value) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.error
                        },
                        textAlign = TextAlign.Center,
                    )
                }

                if (loginMethod.value == LoginMethod.EMAIL_PASSWORD) {
                    Spacer(modifier = Modifier.height(8.dp))
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(
                                checked = rememberMe.value,
                                onCheckedChange = { rememberMe.value = it },
                                enabled = !isLoading.value,
                            )
                            Text("זכור אותי")
                        }
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))

                if (!showReenrollmentForm.value) {
                    // Dispatch is by the last method touched; any value other than BIOMETRIC or
                    // PHONE_NUMBER falls back to email/password.
                    Button(
                        onClick = {
                            when (loginMethod.value) {
                                LoginMethod.BIOMETRIC -> startBiometricLogin(
                                    activity, context, dialogTitle, errorMessage, isLoading, onLoginSuccess, rememberMe,
                                )
                                LoginMethod.PHONE_NUMBER -> startPhoneNumberLogin(
                                    context, phoneNumberState, phoneLoginVerificationMessage, phoneLoginSuccessDialogVisible,
                                    pendingPhoneLoginCompletion, dialogTitle, errorMessage, isLoading,
                                )
                                else -> startEmailPasswordLogin(
                                    context, activity, emailState, passwordState, dialogTitle, errorMessage, isLoading,
                                    rememberMe, onLoginSuccess,
                                )
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isLoading.value
                    ) {
                        Text("המשך")
                    }
                }
            }

            if (!showReenrollmentForm.value && !reenrollmentLocked.value &&
                (!showMethodHeader || loginMethod.value == LoginMethod.EMAIL_PASSWORD)
            ) {
                Spacer(modifier = Modifier.height(8.dp))
                TextButton(
                    onClick = onForgotPassword,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isLoading.value
                ) {
                    Text("שכחתי סיסמה")
                }
            }
        }
    }

    // This progress dialog is shown only while a phone login is running with a message; its button
    // and dismiss do nothing, so it closes only when isLoading or the message changes.
    if (loginMethod.value == LoginMethod.PHONE_NUMBER && isLoading.value && phoneLoginVerificationMessage.value.isNotBlank()) {
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            AlertDialog(
                onDismissRequest = { },
                confirmButton = {
                    TextButton(onClick = {}) {
                        Text("אישור")
                    }
                },
                title = {
                    Text("כניסה באמצעות מספר טלפון")
                },
                text = {
                    Text(
                        text = phoneLoginVerificationMessage.value,
                        style = LocalTextStyle.current.copy(textAlign = TextAlign.Center),
                    )
                },
            )
        }
    }

    if (phoneLoginSuccessDialogVisible.value) {
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            AlertDialog(
                onDismissRequest = { },
                confirmButton = {
                    TextButton(
                        onClick = {
                            pendingPhoneLoginCompletion.value = null
                            phoneLoginSuccessDialogVisible.value = false
                            isLoading.value = false
                            onLoginSuccess()
                        },
                    ) {
                        Text("המשך")
                    }
                },
                title = {
                    Text("כניסה באמצעות מספר טלפון")
                },
                text = {
                    Text(
                        text = "הכניסה בוצעה בהצלחה",
                        style = LocalTextStyle.current.copy(textAlign = TextAlign.Center),
                    )
                },
            )
        }
    }

    pendingReenrollmentEntryContext.value?.let { entryContext ->
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            AlertDialog(
                onDismissRequest = {
                    // keep dialog until user confirms
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            pendingReenrollmentEntryContext.value = null
                            onNewDeviceActionRequired(entryContext)
                        }
                    ) {
                        Text("המשך")
                    }
                },
                title = {
                    Text("הוספת מכשיר חדש")
                },
                text = {
                    Text("ממשיכים את בקשת עדכון נתוני הטלפון הפעילה.")
                },
            )
        }
    }

    errorMessage.value?.let { message ->
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            AlertDialog(
                onDismissRequest = {
                    // keep dialog until user confirms
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            val continuation = pendingBiometricEnrollmentContinuation.value
                            val mandatoryToken = pendingMandatoryPasswordChangeToken.value
                            pendingBiometricEnrollmentContinuation.value = null
                            pendingMandatoryPasswordChangeToken.value = null
                            errorMessage.value = null
                            dialogTitle.value = "הודעה"
                            isLoading.value = false
                            if (!mandatoryToken.isNullOrBlank()) {
                                // Navigate to password change screen
                                onPasswordChangeRequired(mandatoryToken)
                            } else if (continuation != null) {
                                continuation()
                            }
                        }
                    ) {
                        Text("אישור")
                    }
                },
                title = {
                    Text(dialogTitle.value)
                },
                text = {
                    Text(
                        text = message,
                        // Force multi-line wrapping so long texts don't get clipped
                        maxLines = Int.MAX_VALUE,
                        softWrap = true,
                        style = LocalTextStyle.current.copy(textAlign = TextAlign.Center)
                    )
                },
            )
        }
    }
}
