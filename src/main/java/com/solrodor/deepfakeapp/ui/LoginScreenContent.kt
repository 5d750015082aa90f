/*
 * Draws the login-method chooser: three radio rows switch the shared loginMethod state, and a
 * button runs a biometric prompt through BiometricLoginManager and, on success, hands the returned
 * access token to loginUser. Every MutableState parameter is owned by the caller, so writes here
 * recompose the caller's screen too. isLoading gates all controls while an attempt runs: the
 * button sets it to true, each non-success branch resets it, and on success it is handed to
 * loginUser along with errorMessage. When biometrics are not allowed, a helper line under the
 * button explains why, picked by a fixed priority order of conditions.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.solrodor.deepfakeapp.security.BiometricLoginManager

/**
 * biometricDeviceMessage, savedEmail and biometricAccountEnrollmentActive are plain values read
 * only when choosing the helper text; everything the controls change arrives as MutableState.
 */
@Composable
private fun LoginScreenContent(
    biometricDeviceMessage: String?,
    savedEmail: String,
    biometricAccountEnrollmentActive: Boolean,
    loginMethod: MutableState<LoginMethod>,
    isLoading: MutableState<Boolean>,
    phoneLoginVerificationMessage: MutableState<String>,
    errorMessage: MutableState<String>,
    phoneLoginAllowed: Boolean,
    pendingUnknownDeviceIncidentToken: MutableState<String?>,
    biometricLoginAllowed: MutableState<Boolean>,
    biometricActivity: FragmentActivity,
    context: Context,
    dialogTitle: MutableState<String>,
    onLoginSuccess: () -> Unit,
    rememberMe: MutableState<Boolean>,
    reenrollmentLocked: MutableState<Boolean>,
) {
    // Children are pushed to the end edge and the texts are right-aligned to suit the Hebrew
    // labels.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.End
    ) {
        Text(
            "בחר שיטת כניסה",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Right
        )
        Spacer(modifier = Modifier.height(8.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only isLoading disables this option. Choosing it clears both messages so feedback
            // from another method does not linger.
            RadioButton(
                selected = loginMethod.value == LoginMethod.EMAIL_PASSWORD,
                onClick = {
                    isLoading.value = false
                    loginMethod.value = LoginMethod.EMAIL_PASSWORD
                    phoneLoginVerificationMessage.value = ""
                    errorMessage.value = ""
                },
                enabled = !isLoading.value
            )
            Text("כניסה באמצעות מייל וסיסמה", textAlign = TextAlign.Right)
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The guard repeats the enabled condition. Any non-blank
            // pendingUnknownDeviceIncidentToken blocks phone login, while null, empty or
            // whitespace-only count as no pending token.
            RadioButton(
                selected = loginMethod.value == LoginMethod.PHONE_NUMBER,
                onClick = {
                    if (!phoneLoginAllowed || isLoading.value || !pendingUnknownDeviceIncidentToken.value.isNullOrBlank()) return@RadioButton
                    loginMethod.value = LoginMethod.PHONE_NUMBER
                    phoneLoginVerificationMessage.value = ""
                    errorMessage.value = ""
                },
                enabled = !isLoading.value && phoneLoginAllowed && pendingUnknownDeviceIncidentToken.value.isNullOrBlank()
            )
            // The label dims to 0.38 alpha based on phoneLoginAllowed alone, so a pending incident
            // token disables the radio without dimming its text.
            Text(
                "כניסה באמצעות מספר טלפון",
                color = if (phoneLoginAllowed) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
                textAlign = TextAlign.Right
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Selecting this option only records the method; the prompt is started by the button
            // below, not here.
            RadioButton(
                selected = loginMethod.value == LoginMethod.BIOMETRIC,
                onClick = {
                    if (isLoading.value || !biometricLoginAllowed.value) return@RadioButton
                    isLoading.value = false
                    loginMethod.value = LoginMethod.BIOMETRIC
                    phoneLoginVerificationMessage.value = ""
                    errorMessage.value = ""
                },
                enabled = !isLoading.value && biometricLoginAllowed.value
            )
            Text(
                "כניסה באמצעות טביעת אצבע / זיהוי פנים",
                color = if (biometricLoginAllowed.value) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
                textAlign = TextAlign.Right
            )
        }

        Spacer(modifier = Modifier.height(8.dp))
        // The button selects BIOMETRIC itself, so an attempt works even when another radio is
        // selected. Setting isLoading before the asynchronous prompt disables every control, so a
        // second tap cannot start a second prompt.
        OutlinedButton(
            onClick = {
                if (isLoading.value || !biometricLoginAllowed.value) return@OutlinedButton

                isLoading.value = true
                errorMessage.value = ""
                phoneLoginVerificationMessage.value = ""
                loginMethod.value = LoginMethod.BIOMETRIC

                BiometricLoginManager.authenticateForLogin(biometricActivity) { authResult ->
                    when (authResult) {
                        is BiometricLoginResult.Success -> {
                            // Only the success path sets the dialog title. The phone number and
                            // code go in empty because this path supplies only the biometric
                            // token, and the unknown-device check is left on.
                            dialogTitle.value = "כניסה באמצעות ביומטריה"
                            loginUser(
                                context = context,
                                loginMethod = LoginMethod.BIOMETRIC,
                                phoneNumber = "",
                                verificationCode = "",
                                biometricAccessToken = authResult.accessToken,
                                ignoreUnknownDeviceCheck = false,
                                isLoading = isLoading,
                                errorMessage = errorMessage,
                                onSuccess = onLoginSuccess,
                                rememberMe = rememberMe
                            )
                        }
                        is BiometricLoginResult.MismatchCountReached -> {
                            // After too many mismatches biometrics are switched off for this
                            // screen and the user is moved back to email and password. The message
                            // asks them to sign in that way and re-enable biometrics.
                            isLoading.value = false
                            biometricLoginAllowed.value = false
                            loginMethod.value = LoginMethod.EMAIL_PASSWORD
                            errorMessage.value =
                                "הכניסה הביומטרית נחסמה זמנית מהמכשיר הזה. יש להיכנס עם אימייל וסיסמה ולהפעיל אותה מחדש."
                        }
                        is BiometricLoginResult.InvalidatedKey -> {
                            isLoading.value = false
                            // Rather than being forced off, the flag is recomputed from the
                            // manager, so the biometric option stays available if the manager
                            // still reports the account as eligible.
                            biometricLoginAllowed.value = BiometricLoginManager.isEligibleForBiometricAccountLogin()
                            loginMethod.value = LoginMethod.EMAIL_PASSWORD
                            errorMessage.value =
                                "הנתונים הביומטריים במכשיר השתנו. יש להיכנס עם אימייל וסיסמה ולהפעיל אותם מההגדרות."
                        }
                        is BiometricLoginResult.Error -> {
                            // A general error keeps the chosen method and the biometric flag as
                            // they are and shows the manager's message unchanged.
                            isLoading.value = false
                            errorMessage.value = authResult.message
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading.value && biometricLoginAllowed.value
        ) {
            // The label text is fixed and does not depend on what the device actually supports.
            Text("כניסה באמצעות טביעת אצבע / Face ID")
        }

        // The when clauses are checked top to bottom and the first match wins. For example, with
        // reenrollmentLocked true and a non-null biometricDeviceMessage, the device-replacement
        // notice is shown and the device message is skipped.
        if (!biometricLoginAllowed.value) {
            val helperMessage = when {
                reenrollmentLocked.value -> {
                    "התחברות ביומטרית אינה זמינה במהלך תהליך החלפת או עדכון המכשיר."
                }
                // A device-level message from the caller outranks the account-level checks below.
                biometricDeviceMessage != null -> {
                    biometricDeviceMessage
                }
                // A blank saved email, after trimming, means no account is remembered here, so the
                // text asks for an email and password sign-in first.
                savedEmail.trim().isBlank() -> {
                    "התחברות ביומטרית אינה מוגדרת במכשיר זה. יש להתחבר תחילה באמצעות מייל וסיסמה."
                }
                biometricAccountEnrollmentActive -> {
                    // If hasKey throws, runCatching treats that as no key. With a key present a
                    // generic "unavailable" text is shown; without one the text matches the else
                    // branch.
                    val keyExists = runCatching { BiometricLoginManager.hasKey() }.getOrDefault(false)
                    if (keyExists) {
                        "התחברות ביומטרית אינה זמינה כרגע במכשיר זה."
                    } else {
                        "התחברות ביומטרית טרם הוגדרה ל\u05beVeriFro במכשיר זה. יש להתחבר תחילה באמצעות מייל וסיסמה ולהפעיל אותה."
                    }
                }
                else -> {
                    "התחברות ביומטרית טרם הוגדרה ל\u05beVeriFro במכשיר זה. יש להתחבר תחילה באמצעות מייל וסיסמה ולהפעיל אותה."
                }
            }

            // The smaller, muted styling keeps the helper text secondary to the login controls
            // above it.
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = helperMessage,
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                textAlign = TextAlign.Right
            )
        }
    }
}
