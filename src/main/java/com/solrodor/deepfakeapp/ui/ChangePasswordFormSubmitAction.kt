package com.solrodor.deepfakeapp.ui

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.solrodor.deepfakeapp.RestoreReenrollmentManager
import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import com.solrodor.deepfakeapp.network.ApiClient
import com.solrodor.deepfakeapp.network.ChangePasswordRequest
import com.solrodor.deepfakeapp.session.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Locale

/**
 * Submit handler for the password-change form. All outcomes are written into the shared
 * MutableState holders; only the launched coroutine touches the network, so invoke() itself
 * returns immediately.
 */
internal class ChangePasswordFormSubmitAction(
    private val context: Context,
    private val onReenrollmentLocked: (String?) -> Unit,
    private val scope: CoroutineScope,
    private val dialogMessage: MutableState<String?>,
    private val pendingReturnToLoginAfterReset: MutableState<Boolean>,
    private val pendingResetLoginEmail: MutableState<String?>,
    private val reenrollmentLocked: MutableState<Boolean>,
    private val newPassword: MutableState<TextFieldValue>,
    private val confirmPassword: MutableState<TextFieldValue>,
    private val passwordChangeToken: String,
    private val isLoading: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Clear any dialog and pending return-to-login state from an earlier attempt, so a stale
        // message or email never outlives this submission.
        dialogMessage.value = null
        pendingReturnToLoginAfterReset.value = false
        pendingResetLoginEmail.value = null

        // The local flag or the persisted lock both block the request before any network call; the
        // flag is set so later submits short-circuit without rereading storage.
        if (reenrollmentLocked.value || RestoreReenrollmentManager.isDeviceReenrollmentLocked(context)) {
            reenrollmentLocked.value = true
            onReenrollmentLocked(RestoreReenrollmentManager.pendingDeviceReenrollmentRequestId(context))
            return
        }

        val password = newPassword.value.text
        val confirm = confirmPassword.value.text

        // Checks run in this order so the user sees one message at a time: empty password, empty
        // confirmation, mismatch, then length. A mismatch is reported even when both are shorter
        // than 8.
        if (password.isBlank()) {
            showError(pendingReturnToLoginAfterReset, pendingResetLoginEmail, dialogMessage, "יש להזין סיסמה חדשה")
            return
        }

        if (confirm.isBlank()) {
            showError(pendingReturnToLoginAfterReset, pendingResetLoginEmail, dialogMessage, "יש לאמת את הסיסמה החדשה")
            return
        }

        if (password != confirm) {
            showError(pendingReturnToLoginAfterReset, pendingResetLoginEmail, dialogMessage, "הסיסמאות אינן זהות")
            return
        }

        // Length counts UTF-16 chars, so a 7-character string with one surrogate pair passes with
        // length 8.
        if (password.length < 8) {
            showError(pendingReturnToLoginAfterReset, pendingResetLoginEmail, dialogMessage, "הסיסמה חייבת להכיל לפחות 8 תווים")
            return
        }

        scope.launch {
            // isLoading is reset in finally, so every path, including early return@launch and
            // exceptions, clears it.
            isLoading.value = true
            try {
                val currentDeviceId = DeviceIdentityProvider
                    .getDeviceIdentity(context, null)
                    .deviceId
                    .trim()

                // A blank device id after trimming aborts before the request; the exception lands
                // in the generic catch and shows the connectivity message.
                if (currentDeviceId.isBlank()) {
                    throw IllegalStateException("לא ניתן לזהות את המכשיר הנוכחי לצורך החלפת הסיסמה.")
                }

                val api = ApiClient.getApiService(context)

                val response = api.changePassword(
                    ChangePasswordRequest(
                        passwordChangeToken = passwordChangeToken,
                        newPassword = password,
                        deviceId = currentDeviceId
                    )
                )

                val body = response.body()

                val token = body?.token?.trim()
                val responseCode = body?.code?.trim()?.uppercase()
                val nextStep = body?.next_step?.trim()?.uppercase()

                // Either the code or next_step is enough to treat the reply as a completed reset;
                // both are compared upper-cased, so "login" also matches.
                val shouldReturnToLoginAfterReset =
                    response.isSuccessful &&
                        body?.success == true &&
                        (
                            responseCode == "PASSWORD_RESET_COMPLETED" ||
                                nextStep == "LOGIN"
                        )

                if (shouldReturnToLoginAfterReset) {
                    // Email preference: the response's email, then the last stored login email,
                    // then "" which is turned into null below so no blank email is kept pending.
                    val resetLoginEmail =
                        body?.email
                            ?.trim()
                            ?.lowercase()
                            ?.takeIf { it.isNotBlank() }
                            ?: SessionManager.getLastLoginEmail(context)
                                .trim()
                                .lowercase()
                                .takeIf { it.isNotBlank() }
                            ?: ""

                    Log.d("FLOW", "PASSWORD RESET COMPLETED -> RETURN TO LOGIN")
                    showPasswordChangeSuccess(
                        pendingReturnToLoginAfterReset = pendingReturnToLoginAfterReset,
                        pendingResetLoginEmail = pendingResetLoginEmail,
                        dialogMessage = dialogMessage,
                        resetLoginEmail = resetLoginEmail.takeIf { it.isNotBlank() },
                    )
                    return@launch
                }

                // Success with a token and success without one end the same way; the second branch
                // only logs at error level that the token was missing.
                if (response.isSuccessful && body?.success == true && !token.isNullOrEmpty()) {
                    Log.d("FLOW", "MANDATORY PASSWORD CHANGE COMPLETED")

                    val resetLoginEmail =
                        SessionManager.getLastLoginEmail(context)
                            .trim()
                            .lowercase()
                            .takeIf { it.isNotBlank() }

                    showPasswordChangeSuccess(
                        pendingReturnToLoginAfterReset = pendingReturnToLoginAfterReset,
                        pendingResetLoginEmail = pendingResetLoginEmail,
                        dialogMessage = dialogMessage,
                        resetLoginEmail = resetLoginEmail,
                    )
                    return@launch
                } else if (response.isSuccessful && body?.success == true) {
                    Log.e("FLOW", "PASSWORD CHANGE SUCCESS RESPONSE INCOMPLETE")

                    val resetLoginEmail =
                        SessionManager.getLastLoginEmail(context)
                            .trim()
                            .lowercase()
                            .takeIf { it.isNotBlank() }

                    showPasswordChangeSuccess(
                        pendingReturnToLoginAfterReset = pendingReturnToLoginAfterReset,
                        pendingResetLoginEmail = pendingResetLoginEmail,
                        dialogMessage = dialogMessage,
                        resetLoginEmail = resetLoginEmail,
                    )
                    return@launch
                } else {
                    val errorBodyText = response.errorBody()?.string()
                    // Malformed or empty error bodies yield null so lookups below fall back to
                    // defaults instead of throwing.
                    val errorJson = try {
                        if (errorBodyText.isNullOrBlank()) null else JSONObject(errorBodyText)
                    } catch (_: Exception) {
                        null
                    }

                    val errorCode = errorJson?.optString("code")?.trim().orEmpty()
                    val errorMessage = errorJson?.optString("message")?.trim()?.takeIf { it.isNotBlank() }

                    // Any of HTTP 423, code REENROLLMENT_LOCKED (any case) or
                    // reenrollment_locked=true counts as a lock.
                    if (
                        response.code() == 423 ||
                        errorCode.equals("REENROLLMENT_LOCKED", ignoreCase = true) ||
                        errorJson?.optBoolean("reenrollment_locked", false) == true
                    ) {
                        // reenrollment_request_id wins over request_id; blank values are skipped,
                        // and requestId stays null if neither is present.
                        val requestId = errorJson
                            ?.optString("reenrollment_request_id")
                            ?.trim()
                            ?.takeIf { it.isNotBlank() }
                            ?: errorJson
                                ?.optString("request_id")
                                ?.trim()
                                ?.takeIf { it.isNotBlank() }

                        // The lock is persisted before notifying, so the check at the top of
                        // invoke() blocks later attempts even after this screen is recreated.
                        RestoreReenrollmentManager.markDeviceReenrollmentLocked(
                            context = context,
                            requestId = requestId
                        )
                        reenrollmentLocked.value = true
                        // Clear dialog and pending reset state again so the lock handler is the
                        // only visible outcome.
                        dialogMessage.value = null
                        pendingReturnToLoginAfterReset.value = false
                        pendingResetLoginEmail.value = null

                        Log.i(
                            "REENROLLMENT",
                            "PASSWORD CHANGE BLOCKED BY REENROLLMENT_LOCKED hasRequestId=${!requestId.isNullOrBlank()}"
                        )

                        onReenrollmentLocked(requestId)
                        return@launch
                    }

                    Log.e("FLOW", "PASSWORD CHANGE FAILED: ${response.code()} $errorBodyText")
                    showError(
                        pendingReturnToLoginAfterReset = pendingReturnToLoginAfterReset,
                        pendingResetLoginEmail = pendingResetLoginEmail,
                        dialogMessage = dialogMessage,
                        message = errorMessage ?: body?.message?.trim()?.takeIf { it.isNotBlank() } ?: "שגיאה בהחלפת הסיסמה"
                    )
                    return@launch
                }
            } catch (e: Exception) {
                // Any thrown exception, including the blank-device-id check, shows the same
                // connectivity message regardless of its actual cause.
                Log.e("FLOW", "PASSWORD CHANGE EXCEPTION", e)
                showError(
                    pendingReturnToLoginAfterReset = pendingReturnToLoginAfterReset,
                    pendingResetLoginEmail = pendingResetLoginEmail,
                    dialogMessage = dialogMessage,
                    message = "לא ניתן להתחבר לשרת כרגע. בדוק את החיבור לאינטרנט ונסה שוב."
                )
            } finally {
                isLoading.value = false
            }
        }
    }
}
