package com.solrodor.deepfakeapp.ui

import android.util.Log
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.solrodor.deepfakeapp.WhatsAppAccountCrypto
import com.solrodor.deepfakeapp.WhatsAppVerificationMessage
import com.solrodor.deepfakeapp.network.ApiClient
import com.solrodor.deepfakeapp.network.ProfileResponse
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

// Screen for linking a WhatsApp account to the device: loads the phones that may
// still be linked, polls the pending enrollment and shows the related dialogs.
@Composable
fun WhatsAppAccountDetailsPreviewScreen(
    profile: ProfileResponse?,
    onBack: () -> Unit,
    onExitClick: () -> Unit,
    onVerificationSuccess: () -> Unit,
    onEnsureVerificationPermissions: (() -> Unit) -> Unit
) {
    val context = LocalContext.current
    val api = remember { ApiClient.getApiService(context) }
    val crypto = remember { WhatsAppAccountCrypto() }
    val scope = rememberCoroutineScope()

    val errorMessage = remember { mutableStateOf<String?>(null) }
    val successMessage = remember { mutableStateOf<String?>(null) }
    val successTitle = remember { mutableStateOf("הבקשה נשלחה") }
    val pendingEnrollment = remember { mutableStateOf(loadPendingWhatsAppEnrollment(context)) }
    val retryableEnrollment = remember { mutableStateOf(loadRetryableWhatsAppEnrollment(context)) }
    // A restored enrollment starts as PENDING_OBSERVATION until the first poll reports the real
    // status.
    val pendingStatus = remember { mutableStateOf(if (pendingEnrollment.value == null) null else "PENDING_OBSERVATION") }
    val showAddDialog = remember { mutableStateOf(false) }
    val enrollmentConfirmPhone = remember { mutableStateOf<String?>(null) }
    val phoneInput = remember { mutableStateOf("") }
    val startingEnrollment = remember { mutableStateOf(false) }
    val completingEnrollment = remember { mutableStateOf(false) }
    val defaultPhonePrepared = remember { mutableStateOf(false) }
    val eligibleWhatsAppPhones = remember { mutableStateOf<List<String>>(emptyList()) }
    val enrollmentTimeoutPending = remember { mutableStateOf<PendingWhatsAppEnrollment?>(null) }
    val reopenAddDialogAfterError = remember { mutableStateOf(false) }

    LaunchedEffect(profile?.phone_number, pendingEnrollment.value?.requestId) {
        // Runs only once per screen until defaultPhonePrepared is reset, and never while an
        // enrollment is pending.
        if (pendingEnrollment.value != null || defaultPhonePrepared.value) return@LaunchedEffect
        phoneInput.value = ""
        eligibleWhatsAppPhones.value = emptyList()
        try {
            val accountsResponse = api.getWhatsAppAccounts()
            val myPhonesResponse = api.getMyPhones()
            // Phones that already have a linked WhatsApp account
            val linked = if (accountsResponse.isSuccessful) {
                accountsResponse.body()?.accounts.orEmpty().mapNotNull { account ->
                    runCatching { crypto.normalizeWhatsAppPhone(account.phone) }.getOrNull()
                }.toSet()
            } else emptySet()
            // When the phones call fails, falls back to the profile phone, but only if the profile
            // marks it verified.
            val verified = if (myPhonesResponse.isSuccessful) {
                val phones = myPhonesResponse.body()?.devices.orEmpty().flatMap { device -> device.phone_numbers }
                    .filter { it.is_verified && it.status.equals("ACTIVE", ignoreCase = true) }
                    .mapNotNull { runCatching { crypto.normalizeWhatsAppPhone(it.phone_number) }.getOrNull() }
                    .distinct()
                phones
            } else listOfNotNull(profile?.phone_number.takeIf { profile?.phone_verified == true }?.let {
                runCatching { crypto.normalizeWhatsAppPhone(it) }.getOrNull()
            })
            // Eligible phones are verified, active and not yet linked; the list may be empty, in
            // which case confirming the dialog goes back.
            eligibleWhatsAppPhones.value = verified.filterNot { it in linked }
            // A single eligible phone is preselected; with several, the user must pick one.
            if (eligibleWhatsAppPhones.value.size == 1) phoneInput.value = eligibleWhatsAppPhones.value.first()
            Log.i("VeriFroWhatsAppVerify", "ACCOUNT_ELIGIBLE_PHONES count=${eligibleWhatsAppPhones.value.size}")
        } catch (error: Exception) {
            Log.w("VeriFroWhatsAppVerify", "ACCOUNT_ELIGIBLE_PHONES_FAILED", error)
            eligibleWhatsAppPhones.value = emptyList()
            phoneInput.value = ""
        }
        // The picker opens even after a failure, with an empty list, so confirming it leads back.
        defaultPhonePrepared.value = true
        showAddDialog.value = true
    }

    LaunchedEffect(pendingEnrollment.value?.requestId) {
        val localEnrollment = pendingEnrollment.value ?: return@LaunchedEffect
        // Polls every 1.5 s until this request stops being the pending one; any path that clears
        // pendingEnrollment or returns ends the loop, and a new requestId restarts the effect with
        // a fresh loop.
        while (pendingEnrollment.value?.requestId == localEnrollment.requestId) {
            try {
                val response = api.getWhatsAppAccountEnrollmentStatus(localEnrollment.requestId)
                if (!response.isSuccessful) {
                    val code = apiErrorCode(response.errorBody()?.string())
                    // A request the server no longer knows cannot be resumed, so it is dropped
                    // entirely instead of being kept for retry.
                    if (code == "WHATSAPP_ENROLLMENT_NOT_FOUND") {
                        clearPendingWhatsAppEnrollment(context)
                        retryableEnrollment.value = null
                        pendingEnrollment.value = null
                        pendingStatus.value = null
                        errorMessage.value = whatsappEnrollmentErrorMessage(code)
                    } else {
                        // Any other HTTP error keeps the enrollment as retryable and stops
                        // polling.
                        pauseEnrollmentForRetry(context, retryableEnrollment, pendingEnrollment, pendingStatus, completingEnrollment, enrollmentTimeoutPending, errorMessage, localEnrollment, whatsappEnrollmentErrorMessage(code))
                    }
                    return@LaunchedEffect
                }
                val body = response.body()
                val status = body?.status.orEmpty()
                // Logs only on a status change, not on every poll.
                if (status != pendingStatus.value) Log.i("VeriFroWhatsAppVerify", "ACCOUNT_STATUS requestId=${localEnrollment.requestId} status=$status")
                pendingStatus.value = status
                when (status) {
                    "OBSERVED" -> if (!completingEnrollment.value) {
                        completingEnrollment.value = true
                        try {
                            Log.i("VeriFroWhatsAppVerify", "ACCOUNT_OBSERVED requestId=${localEnrollment.requestId}")
                            WhatsAppVerificationMessage.showVerificationProgress(context, localEnrollment.phone)
                            // Completion is capped at 20 000 ms; a null result means the timeout
                            // fired, not that the server answered with nothing.
                            val completeResponse = withTimeoutOrNull(20_000) {
                                completeEnrollment(crypto, localEnrollment, api)
                            }
                            // On timeout the request is cancelled on the server, local state is
                            // cleared and the timeout dialog offers a fresh enrollment for the
                            // same phone.
                            if (completeResponse == null) {
                                try {
                                    api.cancelWhatsAppAccountEnrollment(localEnrollment.requestId)
                                } catch (ignored: Exception) {
                                    // The timeout is reported whether or not the cancel went through.
                                }
                                Log.w("VeriFroWhatsAppVerify", "ACCOUNT_COMPLETE_TIMEOUT requestId=${localEnrollment.requestId}")
                                clearPendingWhatsAppEnrollment(context)
                                retryableEnrollment.value = null
                                pendingEnrollment.value = null
                                pendingStatus.value = null
                                enrollmentTimeoutPending.value = localEnrollment
                                WhatsAppVerificationMessage.showResultNotification(context, false, "אימות WhatsApp נכשל. חזור ל־VeriFro כדי לנסות שנית")
                                return@LaunchedEffect
                            }
                            val completeBody = completeResponse.body()
                            // Only an ok body with status EMAIL_CONFIRMATION_PENDING counts as
                            // success; any other status, even on HTTP success, is paused for
                            // retry.
                            if (completeResponse.isSuccessful && completeBody != null && completeBody.ok && completeBody.status == "EMAIL_CONFIRMATION_PENDING") {
                                Log.i("VeriFroWhatsAppVerify", "ACCOUNT_COMPLETE_OK requestId=${localEnrollment.requestId}")
                                clearPendingWhatsAppEnrollment(context)
                                retryableEnrollment.value = null
                                pendingEnrollment.value = null
                                pendingStatus.value = null
                                errorMessage.value = null
                                successTitle.value = "האימות הצליח"
                                successMessage.value = whatsAppAccountEmailSuccessMessage(profile?.email)
                                WhatsAppVerificationMessage.showResultNotification(context, true, whatsAppAccountEmailSuccessMessage(profile?.email))
                            } else {
                                // errorBody is null on a successful response, so a success with an
                                // unexpected body reaches the error message with a null code.
                                val code = apiErrorCode(completeResponse.errorBody()?.string())
                                Log.e("VeriFroWhatsAppVerify", "ACCOUNT_COMPLETE_FAILED requestId=${localEnrollment.requestId} code=$code")
                                pauseEnrollmentForRetry(context, retryableEnrollment, pendingEnrollment, pendingStatus, completingEnrollment, enrollmentTimeoutPending, errorMessage, localEnrollment, whatsappEnrollmentErrorMessage(code))
                            }
                        } catch (error: Exception) {
                            Log.e("VeriFroWhatsAppVerify", "ACCOUNT_CRYPTO_OR_COMPLETE_EXCEPTION requestId=${localEnrollment.requestId}", error)
                            pauseEnrollmentForRetry(context, retryableEnrollment, pendingEnrollment, pendingStatus, completingEnrollment, enrollmentTimeoutPending, errorMessage, localEnrollment, "אימות חשבון הוואטסאפ לא הצליח. נסה שוב")
                        } finally {
                            // Reset in finally so that a paused or failed attempt never leaves the
                            // spinner shown or blocks a later completion.
                            completingEnrollment.value = false
                        }
                        // Every path through the OBSERVED branch ends the loop: success clears the
                        // enrollment, and failure or timeout hand over to the retry or timeout
                        // dialogs.
                        return@LaunchedEffect
                    }
                    "COMPLETED" -> {
                        clearPendingWhatsAppEnrollment(context)
                        retryableEnrollment.value = null
                        pendingEnrollment.value = null
                        pendingStatus.value = null
                        errorMessage.value = null
                        successTitle.value = "הפעולה הושלמה"
                        successMessage.value = "חשבון הוואטסאפ נוסף ואומת בהצלחה"
                        return@LaunchedEffect
                    }
                    "EMAIL_CONFIRMATION_PENDING" -> {
                        clearPendingWhatsAppEnrollment(context)
                        retryableEnrollment.value = null
                        pendingEnrollment.value = null
                        pendingStatus.value = null
                        errorMessage.value = null
                        successTitle.value = "האימות הצליח"
                        successMessage.value = whatsAppAccountEmailSuccessMessage(profile?.email)
                        WhatsAppVerificationMessage.showResultNotification(context, true, whatsAppAccountEmailSuccessMessage(profile?.email))
                        return@LaunchedEffect
                    }
                    "EXPIRED", "CANCELLED" -> {
                        val reason = body?.failureReason
                        // The message reached WhatsApp if it was observed or failed on a mismatch
                        val observed = !body?.observedAt.isNullOrBlank() || reason == "WHATSAPP_OBSERVED_PHONE_MISMATCH" || reason == "WHATSAPP_OBSERVED_LID_MISMATCH"
                        clearPendingWhatsAppEnrollment(context)
                        retryableEnrollment.value = null
                        pendingEnrollment.value = null
                        pendingStatus.value = null
                        if (observed) {
                            Log.i("VeriFroWhatsAppVerify", "ACCOUNT_FAILURE_OBSERVED requestId=${localEnrollment.requestId} reason=$reason")
                            WhatsAppVerificationMessage.showVerificationProgress(context, localEnrollment.phone)
                            // Keeps the progress notification visible briefly before it is
                            // replaced by the failure notification.
                            delay(900)
                            enrollmentTimeoutPending.value = localEnrollment
                            WhatsAppVerificationMessage.showResultNotification(context, false, "אימות WhatsApp נכשל. חזור ל־VeriFro כדי לנסות שנית")
                            return@LaunchedEffect
                        }
                        Log.i("VeriFroWhatsAppVerify", "ACCOUNT_CANCELLED_WITHOUT_SEND requestId=${localEnrollment.requestId} reason=$reason")
                        // Resetting this flag lets the first effect load the eligible phones again
                        // once pendingEnrollment is null.
                        defaultPhonePrepared.value = false
                        showAddDialog.value = true
                        return@LaunchedEffect
                    }
                }
            } catch (error: Exception) {
                Log.e("VeriFroWhatsAppVerify", "ACCOUNT_STATUS_EXCEPTION requestId=${localEnrollment.requestId}", error)
            }
            delay(1_500)
        }
    }

    ProfileAreaScaffold(
        "קישור חשבון וואטס אפ למכשיר",
        profile,
        false,
        onBack,
        null,
        onExitClick,
        contentPadding = PaddingValues(0.dp)
    ) {
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            // The spinner also covers completion, which runs after pendingEnrollment may still be
            // set.
            if (pendingEnrollment.value != null || completingEnrollment.value) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator()
                    pendingStatus.value?.let { Text(it) }
                }
            }
        }
    }

    if (showAddDialog.value) {
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            AlertDialog(
                onDismissRequest = {
                    if (!startingEnrollment.value) {
                        showAddDialog.value = false
                        onBack()
                    }
                },
                confirmButton = {
                    TextButton(
                        enabled = !startingEnrollment.value,
                        onClick = {
                            val phone = runCatching { crypto.normalizeWhatsAppPhone(phoneInput.value) }.getOrNull()
                            showAddDialog.value = false
                            when {
                                eligibleWhatsAppPhones.value.isEmpty() -> onBack()
                                // A typed or stale value not among the eligible phones shows an
                                // error, then the picker reopens.
                                phone == null || phone !in eligibleWhatsAppPhones.value -> {
                                    reopenAddDialogAfterError.value = true
                                    errorMessage.value = whatsappEnrollmentErrorMessage(null)
                                }
                                else -> enrollmentConfirmPhone.value = phone
                            }
                        }
                    ) { Text("אישור") }
                },
                dismissButton = {},
                title = { Text("בחירת מספר טלפון", fontWeight = FontWeight.Bold) },
                text = {
                    Column {
                        eligibleWhatsAppPhones.value.forEach { phone ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                RadioButton(selected = phoneInput.value == phone, onClick = { phoneInput.value = phone })
                                Text(phone)
                            }
                        }
                    }
                }
            )
        }
    }

    enrollmentConfirmPhone.value?.let { requestedPhone ->
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            AlertDialog(
                onDismissRequest = { enrollmentConfirmPhone.value = null },
                confirmButton = {
                    TextButton(
                        enabled = !startingEnrollment.value,
                        onClick = {
                            enrollmentConfirmPhone.value = null
                            startWhatsAppEnrollment(context, scope, api, crypto, requestedPhone, startingEnrollment, phoneInput, pendingEnrollment, retryableEnrollment, pendingStatus, errorMessage, enrollmentTimeoutPending, successMessage, onBack, onVerificationSuccess)
                        }
                    ) { Text("אישור") }
                },
                dismissButton = {},
                text = { Text(requestedPhone) }
            )
        }
    }

    enrollmentTimeoutPending.value?.let { timedOutPending ->
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {
                    TextButton(onClick = {
                        enrollmentTimeoutPending.value = null
                        startWhatsAppEnrollment(context, scope, api, crypto, timedOutPending.phone, startingEnrollment, phoneInput, pendingEnrollment, retryableEnrollment, pendingStatus, errorMessage, enrollmentTimeoutPending, successMessage, onBack, onVerificationSuccess)
                    }) { Text("אישור") }
                },
                dismissButton = {},
                title = { Text("הפעולה לא הושלמה", fontWeight = FontWeight.Bold) },
                text = { Text("אימות WhatsApp נכשל. חזור ל־VeriFro כדי לנסות שנית") }
            )
        }
    }

    errorMessage.value?.let { text ->
        WhatsAppMessageDialog("הפעולה לא הושלמה", text, "אישור") {
            errorMessage.value = null
            // After an invalid selection the picker returns; otherwise, with nothing pending and
            // no picker, the screen is left.
            if (reopenAddDialogAfterError.value) {
                reopenAddDialogAfterError.value = false
                showAddDialog.value = true
            } else if (pendingEnrollment.value == null && !showAddDialog.value) {
                onBack()
            }
        }
    }

    successMessage.value?.let { text ->
        WhatsAppMessageDialog(successTitle.value, text, "אישור") {
            successMessage.value = null
            onVerificationSuccess()
        }
    }
}
