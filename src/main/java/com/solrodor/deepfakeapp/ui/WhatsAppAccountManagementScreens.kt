package com.solrodor.deepfakeapp.ui

import android.content.Context
import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solrodor.deepfakeapp.WhatsAppAccountCrypto
import com.solrodor.deepfakeapp.WhatsAppVerificationMessage
import com.solrodor.deepfakeapp.network.ApiClient
import com.solrodor.deepfakeapp.network.ApiService
import com.solrodor.deepfakeapp.network.ProfileResponse
import com.solrodor.deepfakeapp.network.WhatsAppAccountDeviceDto
import com.solrodor.deepfakeapp.network.WhatsAppAccountDto
import com.solrodor.deepfakeapp.network.WhatsAppDeviceAddStartRequest
import com.solrodor.deepfakeapp.network.WhatsAppDeviceChangeResponse
import com.solrodor.deepfakeapp.network.WhatsAppEnrollmentCompleteRequest
import com.solrodor.deepfakeapp.network.WhatsAppEnrollmentStartRequest
import com.solrodor.deepfakeapp.network.WhatsAppPendingRequestRequest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import retrofit2.Response


/**
 * Name of the SharedPreferences file for a pending enrollment; the save, load, pause and clear
 * helpers near the end spell the same name as a literal, so a rename has to change every one of
 * them together.
 */
private const val WHATSAPP_ENROLLMENT_PREFS = "verifro_whatsapp_enrollment"
/**
 * Name of the SharedPreferences file for a pending device add; as with the enrollment file, the
 * helpers repeat the same name as a literal rather than reading this constant.
 */
private const val WHATSAPP_DEVICE_ADD_PREFS = "verifro_whatsapp_device_add"

// Maximum time to wait for the enrollment verification.
private const val WHATSAPP_ENROLLMENT_VERIFICATION_TIMEOUT_MS = 20_000L

// Maximum time to wait for the device-add verification.
private const val WHATSAPP_DEVICE_ADD_VERIFICATION_TIMEOUT_MS = 20_000L
/**
 * Every log line in this file uses this same tag text, whether through this constant,
 * WHATSAPP_ACCOUNT_TAG or a string literal, so a single logcat filter shows both flows.
 */
private const val WHATSAPP_VERIFY_LOG_TAG = "VeriFroWhatsAppVerify"

/**
 * WhatsApp menu inside the profile area scaffold; its content is laid out right to left.
 */
@Composable
fun WhatsAppMenuScreen(
    response: ProfileResponse?,
    onBack: () -> Unit,
    onExitClick: () -> Unit,
    onAccountDetailsClick: () -> Unit,
    onApprovedDevicesClick: () -> Unit
) {
    // Zero content padding lets the menu rows reach the scaffold edges; the title, profile
    // response, false, onBack and null are passed through to the scaffold as they are.
    ProfileAreaScaffold(
        "וואטסאפ",
        response,
        false,
        onBack,
        null,
        contentPadding = PaddingValues(0.dp)
    ) {
        // Right-to-left is forced only inside the scaffold content, so Start and End in the menu
        // rows resolve to right and left while the scaffold itself keeps the ambient direction.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            // Only the two navigation callbacks reach the content; back navigation stays with the
            // scaffold.
            WhatsAppMenuContent(
                onAccountDetailsClick = onAccountDetailsClick,
                onApprovedDevicesClick = onApprovedDevicesClick
            )
        }
    }
}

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
    // The same context serves the API client, the SharedPreferences helpers and the notification
    // calls below.
    val context = LocalContext.current
    // remember keeps a single API service and crypto helper for as long as the screen stays in
    // composition instead of building new ones on every recomposition.
    val api = remember { ApiClient.getApiService(context) }
    val crypto = remember { WhatsAppAccountCrypto() }
    // Coroutines launched on this scope, such as the enrollment start, are cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()

    val errorMessage = remember { mutableStateOf<String?>(null) }
    val successMessage = remember { mutableStateOf<String?>(null) }
    val successTitle = remember { mutableStateOf("הבקשה נשלחה") }
    // Read from preferences only when the stored request is not paused, so an active request saved
    // before the screen was recreated starts the polling effect again right away.
    val pendingEnrollment = remember { mutableStateOf(loadPendingWhatsAppEnrollment(context)) }
    // The paused copy of a stored request; it is never polled, only cancelled on the server when a
    // fresh enrollment starts or the user cancels from the notification.
    val retryableEnrollment = remember { mutableStateOf(loadRetryableWhatsAppEnrollment(context)) }
    // Seeded with the PENDING_OBSERVATION text when a pending enrollment was restored, so the
    // spinner has a status under it before the first poll answers.
    val pendingStatus = remember { mutableStateOf(if (pendingEnrollment.value == null) null else "PENDING_OBSERVATION") }
    val showAddDialog = remember { mutableStateOf(false) }
    // Non-null shows the confirmation dialog for that already normalized phone; clearing it closes
    // the dialog.
    val enrollmentConfirmPhone = remember { mutableStateOf<String?>(null) }
    val phoneInput = remember { mutableStateOf("") }
    // True while the start coroutine runs; it disables the confirm buttons and keeps the phone
    // picker from being dismissed.
    val startingEnrollment = remember { mutableStateOf(false) }
    // Set while the signed completion request is in flight; together with pendingEnrollment it
    // keeps the spinner visible and stops a second completion from being started.
    val completingEnrollment = remember { mutableStateOf(false) }
    // Makes the eligible-phone load run once per screen; it goes back to false only when a request
    // ends without its message being sent, so the picker is rebuilt.
    val defaultPhonePrepared = remember { mutableStateOf(false) }
    val eligibleWhatsAppPhones = remember { mutableStateOf<List<String>>(emptyList()) }
    // Holds the enrollment whose completion timed out or failed after WhatsApp saw the message;
    // non-null shows the retry dialog for that phone.
    val enrollmentTimeoutPending = remember { mutableStateOf<PendingWhatsAppEnrollment?>(null) }
    // When true, closing the error dialog reopens the phone picker instead of leaving the screen.
    val reopenAddDialogAfterError = remember { mutableStateOf(false) }

    // Restarts when the profile phone changes or the pending request id changes, including when it
    // drops to null after a request ends; it only does work when nothing is pending and the list
    // has not been prepared yet.
    LaunchedEffect(profile?.phone_number, pendingEnrollment.value?.requestId) {
        // A pending request means polling owns the screen, so the picker must not open over it.
        if (pendingEnrollment.value != null || defaultPhonePrepared.value) return@LaunchedEffect
        // Clearing first keeps a stale selection or list from showing if the loads below fail.
        phoneInput.value = ""
        eligibleWhatsAppPhones.value = emptyList()
        try {
            val accountsResponse = api.getWhatsAppAccounts()
            val myPhonesResponse = api.getMyPhones()
            // Phones that already have a linked WhatsApp account
            val linked = if (accountsResponse.isSuccessful) {
                // Linked phones are compared in normalized form; a phone that fails normalization
                // is dropped rather than failing the whole load.
                accountsResponse.body()?.accounts.orEmpty().mapNotNull { account ->
                    runCatching { crypto.normalizeWhatsAppPhone(account.phone) }.getOrNull()
                }.toSet()
            } else emptySet()
            // From the my-phones response, every device's numbers are flattened and kept only when
            // verified and ACTIVE (case ignored), then normalized and de-duplicated; for example
            // two devices both listing the same verified number yield it once.
            val verified = if (myPhonesResponse.isSuccessful) {
                // A device without phone numbers adds nothing to the flattened list.
                val phones = myPhonesResponse.body()?.devices.orEmpty().flatMap { device -> device.phone_numbers }
                    .filter { it.is_verified && it.status.equals("ACTIVE", ignoreCase = true) }
                    .mapNotNull { runCatching { crypto.normalizeWhatsAppPhone(it.phone_number) }.getOrNull() }
                    .distinct()
                phones
            } else listOfNotNull(profile?.phone_number.takeIf { profile?.phone_verified == true }?.let {
                runCatching { crypto.normalizeWhatsAppPhone(it) }.getOrNull()
            })
            // Candidates are the verified phones not yet linked: verified [A, B] with linked {B}
            // gives [A].
            eligibleWhatsAppPhones.value = verified.filterNot { it in linked }
            // With exactly one candidate it is preselected; with two or more the user has to tap a
            // radio button before confirming.
            if (eligibleWhatsAppPhones.value.size == 1) phoneInput.value = eligibleWhatsAppPhones.value.first()
            Log.i("VeriFroWhatsAppVerify", "ACCOUNT_ELIGIBLE_PHONES count=${eligibleWhatsAppPhones.value.size}")
        } catch (error: Exception) {
            // On any failure the list is empty; the picker still opens, and confirming it with an
            // empty list leaves the screen.
            Log.w("VeriFroWhatsAppVerify", "ACCOUNT_ELIGIBLE_PHONES_FAILED", error)
            eligibleWhatsAppPhones.value = emptyList()
            phoneInput.value = ""
        }
        // Marked prepared and the picker is opened on both the success and the failure path.
        defaultPhonePrepared.value = true
        showAddDialog.value = true
    }

    // Keyed on the request id, so a new request restarts polling and clearing pendingEnrollment
    // cancels the running loop.
    LaunchedEffect(pendingEnrollment.value?.requestId) {
        // Captured once so every branch below acts on the request that started this loop, even if
        // state changes meanwhile.
        val localEnrollment = pendingEnrollment.value ?: return@LaunchedEffect
        // The loop stops as soon as another request replaces this one or the pending request is
        // cleared.
        while (pendingEnrollment.value?.requestId == localEnrollment.requestId) {
            try {
                val response = api.getWhatsAppAccountEnrollmentStatus(localEnrollment.requestId)
                // A failed HTTP status ends polling: an unknown request is dropped entirely, any
                // other error pauses the request so it can be retried.
                if (!response.isSuccessful) {
                    // The error body is read once here, since reading it consumes it.
                    val code = apiErrorCode(response.errorBody()?.string())
                    // A not-found request cannot be retried, so the stored copy is cleared as well
                    // instead of paused.
                    if (code == "WHATSAPP_ENROLLMENT_NOT_FOUND") {
                        clearPendingWhatsAppEnrollment(context)
                        retryableEnrollment.value = null
                        pendingEnrollment.value = null
                        pendingStatus.value = null
                        errorMessage.value = whatsappEnrollmentErrorMessage(code)
                    } else {
                        // Arguments are positional: pendingStatus lands in the phone slot,
                        // completingEnrollment in the verified slot, enrollmentTimeoutPending in
                        // the backup slot and errorMessage in the status slot. The result is
                        // retryable set to this request, pending and status cleared, completing
                        // false, the retry dialog shown for this request and the error text shown.
                        pauseEnrollmentForRetry(context, retryableEnrollment, pendingEnrollment, pendingStatus, completingEnrollment, enrollmentTimeoutPending, errorMessage, localEnrollment, whatsappEnrollmentErrorMessage(code))
                    }
                    // Every non-success status ends this effect; polling only continues on a
                    // successful response with a non-terminal status or after an exception.
                    return@LaunchedEffect
                }
                // A null body gives an empty status, which matches no branch below, so polling
                // simply continues.
                val body = response.body()
                val status = body?.status.orEmpty()
                // Logs only when the status text changes, so a request sitting in one state logs
                // once rather than every 1.5 s.
                if (status != pendingStatus.value) Log.i("VeriFroWhatsAppVerify", "ACCOUNT_STATUS requestId=${localEnrollment.requestId} status=$status")
                pendingStatus.value = status
                when (status) {
                    "OBSERVED" -> if (!completingEnrollment.value) {
                        // Set before any suspending call so a recomposition or another OBSERVED
                        // poll cannot start a second completion.
                        completingEnrollment.value = true
                        try {
                            Log.i("VeriFroWhatsAppVerify", "ACCOUNT_OBSERVED requestId=${localEnrollment.requestId}")
                            // The progress notification is raised before signing, so the user sees
                            // activity while the completion request runs.
                            WhatsAppVerificationMessage.showVerificationProgress(context, localEnrollment.phone)
                            // withTimeoutOrNull returns null after 20 000 ms instead of throwing,
                            // which is how the timeout branch below is told apart from an error.
                            val completeResponse = withTimeoutOrNull(20_000) {
                                completeEnrollment(crypto, localEnrollment, api)
                            }
                            // On timeout the request is cancelled on the server as a best effort,
                            // the stored request is cleared rather than paused, and the retry
                            // dialog opens for the same phone.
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
                                // The failure notification is sent from the timeout path as well,
                                // so the user learns of it even outside the app.
                                WhatsAppVerificationMessage.showResultNotification(context, false, "אימות WhatsApp נכשל. חזור ל־VeriFro כדי לנסות שנית")
                                return@LaunchedEffect
                            }
                            // An HTTP error leaves body() null, which sends the response to the
                            // failure branch.
                            val completeBody = completeResponse.body()
                            // Success needs all four: an HTTP success, a body, ok set and the
                            // EMAIL_CONFIRMATION_PENDING status; a 200 with any other status
                            // counts as a failure.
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
                                // For a 200 response that failed the check there is no error body,
                                // so the code is null and the generic failure text is used.
                                val code = apiErrorCode(completeResponse.errorBody()?.string())
                                Log.e("VeriFroWhatsAppVerify", "ACCOUNT_COMPLETE_FAILED requestId=${localEnrollment.requestId} code=$code")
                                pauseEnrollmentForRetry(context, retryableEnrollment, pendingEnrollment, pendingStatus, completingEnrollment, enrollmentTimeoutPending, errorMessage, localEnrollment, whatsappEnrollmentErrorMessage(code))
                            }
                        } catch (error: CancellationException) {
                            // Rethrown first because CancellationException is also an Exception;
                            // otherwise cancelling this effect would be reported as a signing
                            // failure and pause the request.
                            throw error
                        } catch (error: Exception) {
                            // Errors from signing or from the completion call both land here and
                            // pause the request with the generic message.
                            Log.e("VeriFroWhatsAppVerify", "ACCOUNT_CRYPTO_OR_COMPLETE_EXCEPTION requestId=${localEnrollment.requestId}", error)
                            pauseEnrollmentForRetry(context, retryableEnrollment, pendingEnrollment, pendingStatus, completingEnrollment, enrollmentTimeoutPending, errorMessage, localEnrollment, "אימות חשבון הוואטסאפ לא הצליח. נסה שוב")
                        } finally {
                            // Runs on every path, including cancellation, so the guard never stays
                            // set after this attempt.
                            completingEnrollment.value = false
                        }
                        // Polling stops after one completion attempt whatever its outcome; when
                        // completion was already in progress the code falls through to the delay
                        // instead.
                        return@LaunchedEffect
                    }
                    "COMPLETED" -> {
                        // A COMPLETED status seen by polling ends the request with the completed
                        // title and text, without a result notification.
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
                        // The server already reports the state a successful completion produces,
                        // so the outcome is the same as the success branch above, notification
                        // included.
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
                        // The failure reason is read only to decide whether the message had
                        // reached WhatsApp.
                        val reason = body?.failureReason
                        // The message reached WhatsApp if it was observed or failed on a mismatch
                        val observed = !body?.observedAt.isNullOrBlank() || reason == "WHATSAPP_OBSERVED_PHONE_MISMATCH" || reason == "WHATSAPP_OBSERVED_LID_MISMATCH"
                        // Clearing pendingEnrollment here cancels this effect at its next
                        // suspension point, which is why the observed branch below wraps its delay
                        // in NonCancellable.
                        clearPendingWhatsAppEnrollment(context)
                        retryableEnrollment.value = null
                        pendingEnrollment.value = null
                        pendingStatus.value = null
                        // Observed failures end with the retry dialog and a failure notification;
                        // unobserved ones fall through and reopen the picker.
                        if (observed) {
                            Log.i("VeriFroWhatsAppVerify", "ACCOUNT_FAILURE_OBSERVED requestId=${localEnrollment.requestId} reason=$reason")
                            WhatsAppVerificationMessage.showVerificationProgress(context, localEnrollment.phone)
                            // Keeps the progress notification visible briefly before it is
                            // replaced by the failure notification; clearing pendingEnrollment
                            // above cancels this effect, so the rest may not be cancelled.
                            withContext(NonCancellable) {
                                delay(900)
                                enrollmentTimeoutPending.value = localEnrollment
                                WhatsAppVerificationMessage.showResultNotification(context, false, "אימות WhatsApp נכשל. חזור ל־VeriFro כדי לנסות שנית")
                            }
                            return@LaunchedEffect
                        }
                        // The message was never seen, so the request ends quietly and the user
                        // picks a phone again.
                        Log.i("VeriFroWhatsAppVerify", "ACCOUNT_CANCELLED_WITHOUT_SEND requestId=${localEnrollment.requestId} reason=$reason")
                        // Reset so the eligible-phone effect, which restarts because the request
                        // id key just became null, loads the list again before the picker shows.
                        defaultPhonePrepared.value = false
                        // The picker opens at once; the effect that reloads the list also sets
                        // this to true when it finishes.
                        showAddDialog.value = true
                        return@LaunchedEffect
                    }
                }
            } catch (error: Exception) {
                // A network error in a single poll is logged and polling goes on. A
                // CancellationException is caught here too, but the delay below throws again for a
                // cancelled coroutine, so the loop still ends.
                Log.e("VeriFroWhatsAppVerify", "ACCOUNT_STATUS_EXCEPTION requestId=${localEnrollment.requestId}", error)
            }
            // Polls are spaced 1.5 s apart, so a status change is noticed at most about 1.5 s plus
            // one request time later.
            delay(1_500)
        }
    }

    // The scaffold body only shows progress; choosing a phone, confirming, errors and results are
    // all shown as dialogs over it.
    ProfileAreaScaffold(
        "קישור חשבון וואטס אפ למכשיר",
        profile,
        false,
        onBack,
        null,
        contentPadding = PaddingValues(0.dp)
    ) {
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            // The spinner also stays while a completion runs, since pendingEnrollment is only
            // cleared after that request answers.
            if (pendingEnrollment.value != null || completingEnrollment.value) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator()
                    // The raw server status text is shown under the spinner, for example
                    // PENDING_OBSERVATION.
                    pendingStatus.value?.let { Text(it) }
                }
            }
        }
    }

    // The phone picker; confirming it validates the selection against the eligible list before any
    // request is sent.
    if (showAddDialog.value) {
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            AlertDialog(
                onDismissRequest = {
                    if (!startingEnrollment.value) {
                        // Dismissing the picker leaves the screen, since there is nothing else to
                        // do here without a phone.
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
                                // Branch order matters: an empty list leaves the screen, a
                                // selection that is missing, fails normalization or is not
                                // eligible shows an error and reopens the picker, and only a valid
                                // eligible phone moves on to confirmation.
                                eligibleWhatsAppPhones.value.isEmpty() -> onBack()
                                // For example, with two eligible phones and none tapped,
                                // phoneInput is empty, so normalization yields null or a value
                                // outside the list and the error path runs.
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
                        // Each radio button stores the already normalized phone in phoneInput, so
                        // the confirm check above compares like with like.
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

    // The confirmation dialog; its confirm button clears the dialog first and then starts a fresh
    // enrollment for that phone.
    enrollmentConfirmPhone.value?.let { requestedPhone ->
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            // Dismissing only closes this dialog; the picker stays hidden and no request is sent.
            AlertDialog(
                onDismissRequest = { enrollmentConfirmPhone.value = null },
                confirmButton = {
                    TextButton(
                        enabled = !startingEnrollment.value,
                        onClick = {
                            enrollmentConfirmPhone.value = null
                            startFreshEnrollmentVerification(
                                context = context, scope = scope, api = api, crypto = crypto, rawPhone = requestedPhone,
                                startingEnrollment = startingEnrollment, phoneInput = phoneInput, pendingEnrollment = pendingEnrollment,
                                retryableEnrollment = retryableEnrollment, pendingStatus = pendingStatus, errorMessage = errorMessage,
                                enrollmentTimeoutPending = enrollmentTimeoutPending, successMessage = successMessage, onBack = onBack,
                                onVerificationSuccess = onVerificationSuccess
                            )
                        }
                    ) { Text("אישור") }
                },
                dismissButton = {},
                text = { WhatsAppAccountPendingNotice(requestedPhone) }
            )
        }
    }

    // The retry dialog after a timeout or an observed failure; it cannot be dismissed from outside
    // and its only button starts a new enrollment for the same phone.
    enrollmentTimeoutPending.value?.let { timedOutPending ->
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {
                    TextButton(onClick = {
                        enrollmentTimeoutPending.value = null
                        startFreshEnrollmentVerification(
                            context = context, scope = scope, api = api, crypto = crypto, rawPhone = timedOutPending.phone,
                            startingEnrollment = startingEnrollment, phoneInput = phoneInput, pendingEnrollment = pendingEnrollment,
                            retryableEnrollment = retryableEnrollment, pendingStatus = pendingStatus, errorMessage = errorMessage,
                            enrollmentTimeoutPending = enrollmentTimeoutPending, successMessage = successMessage, onBack = onBack,
                            onVerificationSuccess = onVerificationSuccess
                        )
                    }) { Text("אישור") }
                },
                dismissButton = {},
                title = { Text("הפעולה לא הושלמה", fontWeight = FontWeight.Bold) },
                text = { Text("אימות WhatsApp נכשל. חזור ל־VeriFro כדי לנסות שנית") }
            )
        }
    }

    // Closing the error dialog either reopens the picker, when the picker asked for it, or leaves
    // the screen when nothing is pending and the picker is not showing.
    errorMessage.value?.let { text ->
        WhatsAppMessageDialog("הפעולה לא הושלמה", text, "אישור") {
            errorMessage.value = null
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
            // Cleared before the callback so the dialog is gone even if the callback does not
            // navigate away.
            successMessage.value = null
            onVerificationSuccess()
        }
    }
}

// Small state readers and writers used by the account details preview screen, plus the routine
// that pauses a pending WhatsApp enrollment and tells the user to retry later.
private fun readTextState(state: MutableState<String>): String = state.value

private fun readInputText(state: MutableState<String>): String = state.value

private fun readStatusText(state: MutableState<String?>): String? = state.value

private fun readSavedEnrollment(state: MutableState<PendingWhatsAppEnrollment?>): PendingWhatsAppEnrollment? =
    state.value

private fun readCandidateEnrollment(state: MutableState<PendingWhatsAppEnrollment?>): PendingWhatsAppEnrollment? =
    state.value

private fun readDisplayText(state: MutableState<String>): String = state.value

private fun readBackupEnrollment(state: MutableState<PendingWhatsAppEnrollment?>): PendingWhatsAppEnrollment? =
    state.value

private fun readRetryFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing through the MutableState triggers recomposition for every composable that read it, the
 * same as assigning value at the call site.
 */
private fun writeRetryFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPhoneText(state: MutableState<String?>): String? = state.value

private fun readCodeText(state: MutableState<String>): String = state.value

private fun readSendingFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeSendingFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readVerifiedFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeVerifiedFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBusyFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeBusyFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readAttemptLog(state: MutableState<List<String>>): List<String> = state.value

private fun readCancelFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeCancelFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Keeps the enrollment for a later retry, clears the in-progress state and notifies the user.
private fun pauseEnrollmentForRetry(
    context: Context,
    savedEnrollment: MutableState<PendingWhatsAppEnrollment?>,
    candidateEnrollment: MutableState<PendingWhatsAppEnrollment?>,
    phone: MutableState<String?>,
    verified: MutableState<Boolean>,
    backupEnrollment: MutableState<PendingWhatsAppEnrollment?>,
    statusText: MutableState<String?>,
    enrollment: PendingWhatsAppEnrollment,
    errorMessage: String? = null,
) {
    // Only the paused flag changes in preferences; the stored request stays, so the next time the
    // screen is created it loads as retryable instead of pending.
    pausePendingWhatsAppEnrollment(context)
    // Kept as the retryable request, which a fresh start cancels on the server before starting
    // over.
    writeSavedEnrollment(savedEnrollment, enrollment)
    // Clearing the candidate slot ends the polling loop for this request.
    writeCandidateEnrollment(candidateEnrollment, null)
    // Callers pass pendingStatus in this slot, so the status text under the spinner is cleared.
    writePhoneText(phone, null)
    // Callers pass the completion guard here, so a later OBSERVED poll of a new request is not
    // blocked.
    writeVerifiedFlag(verified, false)
    // Callers pass the timeout slot here, so the retry dialog opens for this same request.
    writeBackupEnrollment(backupEnrollment, enrollment)
    // The status text shows the caller's error message (null clears it).
    writeStatusText(statusText, errorMessage)
    // The failure notification is sent on every pause, including a pause caused by a failed status
    // request.
    WhatsAppVerificationMessage.showResultNotification(
        context,
        false,
        "אימות WhatsApp נכשל. חזור ל־VeriFro כדי לנסות שנית",
    )
}

/**
 * Same text as the other log tags, kept as a separate constant for the start helper.
 */
private const val WHATSAPP_ACCOUNT_TAG = "VeriFroWhatsAppVerify"

// Starts a new enrollment for rawPhone: registers the retry/cancel/success actions of the
// verification message and runs the start request on scope.
internal fun startFreshEnrollmentVerification(
    context: Context,
    scope: CoroutineScope,
    api: ApiService,
    phoneInput: MutableState<String>,
    crypto: WhatsAppAccountCrypto,
    errorMessage: MutableState<String?>,
    pendingEnrollment: MutableState<PendingWhatsAppEnrollment?>,
    pendingStatus: MutableState<String?>,
    retryableEnrollment: MutableState<PendingWhatsAppEnrollment?>,
    enrollmentTimeoutPending: MutableState<PendingWhatsAppEnrollment?>,
    successMessage: MutableState<String?>,
    startingEnrollment: MutableState<Boolean>,
    onVerificationSuccess: () -> Unit,
    onBack: () -> Unit,
    rawPhone: String
) {
    // Checked before anything else, so without WhatsApp no state is changed and no request reaches
    // the server.
    if (!WhatsAppVerificationMessage.isWhatsAppInstalled(context)) {
        errorMessage.value = "לא ניתן למצוא את אפליקציית וואטסאפ במכשיר"
        return
    }

    // The three callbacks capture these same state objects, scope and phone; a retry calls this
    // function again with the same rawPhone, so it repeats all the steps below.
    WhatsAppVerificationMessage.configureResultActions(
        onRetry = {
            enrollmentTimeoutPending.value = null
            startFreshEnrollmentVerification(
                context = context,
                scope = scope,
                api = api,
                phoneInput = phoneInput,
                crypto = crypto,
                errorMessage = errorMessage,
                pendingEnrollment = pendingEnrollment,
                pendingStatus = pendingStatus,
                retryableEnrollment = retryableEnrollment,
                enrollmentTimeoutPending = enrollmentTimeoutPending,
                successMessage = successMessage,
                startingEnrollment = startingEnrollment,
                onVerificationSuccess = onVerificationSuccess,
                onBack = onBack,
                rawPhone = rawPhone
            )
        },
        onCancel = {
            val stale = retryableEnrollment.value
            enrollmentTimeoutPending.value = null
            retryableEnrollment.value = null
            pendingEnrollment.value = null
            pendingStatus.value = null
            clearPendingWhatsAppEnrollment(context)
            WhatsAppVerificationMessage.clearResultActions()
            if (stale != null) {
                // The server cancel runs in the background and onBack follows at once without
                // waiting for it; a failure of that cancel is ignored.
                scope.launch {
                    try {
                        api.cancelWhatsAppAccountEnrollment(stale.requestId)
                    } catch (error: Exception) {
                        // Cancellation failures are ignored
                    }
                }
            }
            onBack()
        },
        onSuccess = {
            successMessage.value = null
            clearPendingWhatsAppEnrollment(context)
            retryableEnrollment.value = null
            pendingEnrollment.value = null
            pendingStatus.value = null
            enrollmentTimeoutPending.value = null
            WhatsAppVerificationMessage.clearResultActions()
            onVerificationSuccess()
        }
    )

    // All network work runs on the screen scope, so leaving the screen cancels a start still in
    // progress.
    scope.launch {
        // Set first so the confirm buttons are disabled before the first suspending call.
        startingEnrollment.value = true
        enrollmentTimeoutPending.value = null
        errorMessage.value = null
        try {
            // Throws IllegalArgumentException for a number that cannot be normalized, which is
            // caught below and reported as an invalid number.
            val phone = crypto.normalizeWhatsAppPhone(rawPhone)
            // A paused earlier request is cancelled on the server as a best effort; a failed
            // cancel does not stop the new start.
            retryableEnrollment.value?.let { stale ->
                try {
                    api.cancelWhatsAppAccountEnrollment(stale.requestId)
                } catch (error: Exception) {
                    // Cancellation failures are ignored
                }
            }
            // Local state and preferences are cleared before the start request, so a failure below
            // leaves no stale pending or retryable request.
            clearPendingWhatsAppEnrollment(context)
            retryableEnrollment.value = null
            pendingEnrollment.value = null
            pendingStatus.value = null
            // The key is looked up by the same normalized phone that completeEnrollment later
            // passes to signPayload, so the server can check the signature against this public
            // key.
            val publicKey = crypto.getPublicKeyPem(phone)
            val response = api.startWhatsAppAccountEnrollment(
                WhatsAppEnrollmentStartRequest(phone, publicKey)
            )
            val body = response.body()
            // On failure nothing was stored, and the error text comes from the server's error code
            // or the generic message.
            if (!response.isSuccessful || body == null) {
                errorMessage.value = whatsappEnrollmentErrorMessage(
                    apiErrorCode(response.errorBody()?.string())
                )
                return@launch
            }
            // Built from the response, not from rawPhone, so the stored phone is the form the
            // server returned.
            val pending = PendingWhatsAppEnrollment(
                body.requestId,
                body.phone,
                body.nonce,
                body.signaturePayload,
                body.expiresAt
            )
            // Saved with paused false before state is set, so a process restart during the
            // WhatsApp hand-off restores it as pending and polling resumes.
            savePendingWhatsAppEnrollment(context, pending)
            // A new request id changes the polling effect's key, which starts polling this
            // request.
            pendingEnrollment.value = pending
            pendingStatus.value = "PENDING_OBSERVATION"
            // The input is cleared once the request exists, so a later visit to the picker starts
            // without this selection.
            phoneInput.value = ""
            Log.i(WHATSAPP_ACCOUNT_TAG, "ACCOUNT_START requestId=${pending.requestId}")
            // Only when the server says it is ready to watch for the message is WhatsApp opened;
            // otherwise the new request is cancelled at once and reported as unavailable.
            if (body.observerReady) {
                // If WhatsApp cannot be opened, the request is cancelled on the server, cleared
                // locally and reported, so nothing keeps polling for a message that was never
                // sent.
                if (!WhatsAppVerificationMessage.openVerificationMessage(
                        context,
                        pending.requestId,
                        pending.phone
                    )
                ) {
                    try {
                        api.cancelWhatsAppAccountEnrollment(pending.requestId)
                    } catch (error: Exception) {
                        // Cancellation failures are ignored
                    }
                    clearPendingWhatsAppEnrollment(context)
                    pendingEnrollment.value = null
                    pendingStatus.value = null
                    errorMessage.value = "לא ניתן לפתוח את WhatsApp"
                }
            } else {
                try {
                    api.cancelWhatsAppAccountEnrollment(pending.requestId)
                } catch (error: Exception) {
                    // Cancellation failures are ignored
                }
                clearPendingWhatsAppEnrollment(context)
                pendingEnrollment.value = null
                pendingStatus.value = null
                errorMessage.value = "מכשיר האימות אינו זמין כרגע. נסה שוב"
            }
        } catch (error: IllegalArgumentException) {
            // Any IllegalArgumentException from this block is reported as an invalid number,
            // whichever call threw it.
            errorMessage.value = "מספר הוואטסאפ אינו תקין"
        } catch (error: Exception) {
            // Every other failure, network errors included, gets one generic start error.
            Log.e(WHATSAPP_ACCOUNT_TAG, "ACCOUNT_START_FAILED", error)
            errorMessage.value = "לא ניתן להתחיל כרגע את אימות הוואטסאפ"
        } finally {
            // Runs on every path, including the early returns, so the buttons are enabled again.
            startingEnrollment.value = false
        }
    }
}

/**
 * Lists each linked WhatsApp account with its devices and lets the user add this device to an
 * account or request a device removal; a second polling effect follows a pending device add the
 * same way the enrollment screen follows an enrollment.
 */
@Composable
fun WhatsAppApprovedDevicesPreviewScreen(
    profile: ProfileResponse?,
    onBack: () -> Unit,
    onExitClick: () -> Unit,
    onEnsureVerificationPermissions: (() -> Unit) -> Unit
) {
    val context = LocalContext.current
    val api = remember { ApiClient.getApiService(context) }
    val crypto = remember { WhatsAppAccountCrypto() }
    val scope = rememberCoroutineScope()
    // Replaced wholesale by a refresh and patched in place when a device add reaches the email
    // step.
    var accounts by remember { mutableStateOf<List<WhatsAppAccountDto>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // Several values are kept both as MutableState and as a delegated var, so the composable reads
    // them directly while the top-level start helper writes to the same state objects.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val successMessageState = remember { mutableStateOf<String?>(null) }
    var successMessage by successMessageState
    var successTitle by remember { mutableStateOf("הבקשה נשלחה") }
    var pendingEmailHelp by remember { mutableStateOf<WhatsAppPendingEmailHelp?>(null) }
    // The account and device whose removal dialog is open; null hides it.
    var removeCandidate by remember { mutableStateOf<Pair<WhatsAppAccountDto, WhatsAppAccountDeviceDto>?>(null) }
    // The account chosen in the selection dialog whose confirmation is open.
    var addCandidate by remember { mutableStateOf<WhatsAppAccountDto?>(null) }
    // True while a removal request runs; it keeps the removal dialog from being dismissed.
    var removing by remember { mutableStateOf(false) }
    val addingAccountIdState = remember { mutableStateOf<String?>(null) }
    // Non-null while a device add is starting; it disables the add button.
    var addingAccountId by addingAccountIdState
    // Guards against a second completion while one is running.
    val deviceAddCompletionState = remember { mutableStateOf(false) }
    var deviceAddCompletionInProgress by deviceAddCompletionState
    // Pending and retryable come from the same preferences record, split by its paused flag, so at
    // most one of them is set on entry.
    val pendingDeviceAddState = remember { mutableStateOf(loadPendingWhatsAppDeviceAdd(context)) }
    var pendingDeviceAdd by pendingDeviceAddState
    val retryableDeviceAddState = remember { mutableStateOf(loadRetryableWhatsAppDeviceAdd(context)) }
    var retryableDeviceAdd by retryableDeviceAddState
    val deviceAddTimeoutPendingState = remember { mutableStateOf<PendingWhatsAppDeviceAdd?>(null) }
    var deviceAddTimeoutPending by deviceAddTimeoutPendingState
    var showDeviceAddSelection by remember { mutableStateOf(false) }
    // When set, closing the error dialog leaves the screen; used for failures that cannot be
    // retried.
    var returnToMenuAfterVerificationError by remember { mutableStateOf(false) }
    // Keyed on the profile email, so a new profile email replaces it; a blank value is filled from
    // the profile request in the first effect.
    var accountRemovalEmail by remember(profile?.email) { mutableStateOf((profile?.email ?: "").trim()) }

    // Calls inside this composable resolve to this local function rather than the top-level
    // refreshAccounts with the same name, since local declarations take precedence.
    suspend fun refreshAccounts(showLoading: Boolean = true, selectedAccountId: String? = null) {
        // With showLoading false the list stays in place during the refresh, as after a successful
        // device add.
        if (showLoading) loading = true
        try {
            val response = api.getWhatsAppAccounts()
            if (response.isSuccessful) {
                accounts = response.body()?.accounts.orEmpty()
            } else {
                // An HTTP error keeps the previous list and shows the mapped error text.
                error = whatsappEnrollmentErrorMessage(apiErrorCode(response.errorBody()?.string()))
            }
        } catch (e: Exception) {
            error = whatsappEnrollmentErrorMessage(null)
        } finally {
            // Loading ends on every path, whether or not the spinner was switched on.
            loading = false
        }
    }

    // Unlike the top-level helper of the same name, this one clears the stored record and the
    // timeout dialog, sets the error text and sends no notification.
    fun pauseDeviceAddForRetry(add: PendingWhatsAppDeviceAdd, message: String) {
        clearPendingWhatsAppDeviceAdd(context)
        retryableDeviceAdd = add
        pendingDeviceAdd = null
        deviceAddCompletionInProgress = false
        deviceAddTimeoutPending = null
        error = message
    }

    // Marks only the matching account as having a device add in flight; other accounts stay the
    // same instances.
    fun showPendingDeviceAddition(
        accountId: String,
        bindingId: String?,
        requestId: String
    ) {
        accounts = accounts.map { account ->
            if (account.accountId != accountId) return@map account
            account.copy(
                deviceAddPending = true,
                deviceAddRequestId = requestId,
                deviceAddBindingId = bindingId
            )
        }
    }

    // Runs once per screen: the account list first, then the profile email only if the one passed
    // in was blank.
    LaunchedEffect(Unit) {
        refreshAccounts()
        if (accountRemovalEmail.isBlank()) {
            try {
                val response = api.getProfile()
                // Only a successful response replaces the email; a failure leaves it blank, which
                // hides the removal buttons.
                if (response.isSuccessful) accountRemovalEmail = response.body()?.email?.trim().orEmpty()
            } catch (throwable: Exception) {
                Log.w("VeriFroWhatsAppVerify", "REMOVAL_EMAIL_REFRESH_FAILED", throwable)
            }
        }
    }

    // Polls the pending device-add request until it finishes, fails or is replaced.
    LaunchedEffect(pendingDeviceAdd?.requestId) {
        // Nothing to poll when no device add is pending.
        val pending = pendingDeviceAdd ?: return@LaunchedEffect
        // The loop stops once the pending add is replaced or cleared.
        while (pendingDeviceAdd?.requestId == pending.requestId) {
            try {
                val response = api.getWhatsAppDeviceAddStatus(pending.requestId)
                if (!response.isSuccessful) {
                    val code = apiErrorCode(response.errorBody()?.string())
                    // A missing or expired request cannot be retried, so it is dropped; any other
                    // HTTP error pauses it for a retry.
                    if (
                        code == "WHATSAPP_DEVICE_ADD_REQUEST_NOT_FOUND" ||
                        code == "WHATSAPP_DEVICE_CHANGE_EXPIRED"
                    ) {
                        clearPendingWhatsAppDeviceAdd(context)
                        retryableDeviceAdd = null
                        pendingDeviceAdd = null
                        error = whatsappEnrollmentErrorMessage(code)
                    } else {
                        pauseDeviceAddForRetry(pending, whatsappEnrollmentErrorMessage(code))
                    }
                    return@LaunchedEffect
                }
                val statusBody = response.body()
                val status = statusBody?.status.orEmpty()
                // Unlike the enrollment loop, each poll is logged, not only status changes.
                Log.i("VeriFroWhatsAppVerify", "DEVICE_ADD_STATUS requestId=${pending.requestId} status=$status")
                when (status) {
                    "OBSERVED" -> {
                        if (!deviceAddCompletionInProgress) {
                            // Set before any suspending call so a second OBSERVED branch cannot
                            // start another completion.
                            deviceAddCompletionInProgress = true
                            try {
                                Log.i("VeriFroWhatsAppVerify", "DEVICE_ADD_OBSERVED requestId=${pending.requestId}")
                                WhatsAppVerificationMessage.showVerificationProgress(context, pending.phone)
                                // Null after 20 000 ms marks a timeout, which the branch below
                                // tells apart from a failed response.
                                val complete = withTimeoutOrNull(20_000L) {
                                    completeDeviceAddResponse(crypto, pending, api)
                                }
                                // On timeout the add is cancelled on the server as a best effort,
                                // cleared locally and the waiting dialog opens for it.
                                if (complete == null) {
                                    try {
                                        api.cancelWhatsAppDeviceAdd(pending.requestId)
                                    } catch (e: Exception) {
                                        // The timeout is reported even when the cancel request fails
                                    }
                                    Log.w("VeriFroWhatsAppVerify", "DEVICE_ADD_COMPLETE_TIMEOUT requestId=${pending.requestId}")
                                    clearPendingWhatsAppDeviceAdd(context)
                                    retryableDeviceAdd = null
                                    pendingDeviceAdd = null
                                    deviceAddCompletionInProgress = false
                                    // The waiting dialog's only button pauses this add for retry.
                                    deviceAddTimeoutPending = pending
                                    WhatsAppVerificationMessage.showResultNotification(
                                        context,
                                        false,
                                        "אימות WhatsApp נכשל. חזור ל־VeriFro כדי לנסות שנית"
                                    )
                                } else {
                                    val completed = complete.body()
                                    // Success needs an HTTP success, a body, ok set and the
                                    // EMAIL_CONFIRMATION_PENDING status; anything else is a
                                    // failure.
                                    if (complete.isSuccessful && completed != null && completed.ok && completed.status == "EMAIL_CONFIRMATION_PENDING") {
                                        Log.i("VeriFroWhatsAppVerify", "DEVICE_ADD_COMPLETE_OK requestId=${pending.requestId}")
                                        clearPendingWhatsAppDeviceAdd(context)
                                        retryableDeviceAdd = null
                                        pendingDeviceAdd = null
                                        error = null
                                        // The binding id from the completion response is kept on
                                        // the account so the matching device row can show the
                                        // in-progress status.
                                        showPendingDeviceAddition(
                                            accountId = pending.accountId,
                                            bindingId = completed.bindingId,
                                            requestId = pending.requestId
                                        )
                                        // The same text serves as the dialog message and the
                                        // notification message.
                                        val message = "חשבון ה־WhatsApp שמספרו ${pending.phone} קושר למכשיר זה"
                                        successTitle = "האימות הצליח"
                                        successMessage = message
                                        WhatsAppVerificationMessage.showResultNotification(context, true, message)
                                        // clearing pendingDeviceAdd cancels this effect
                                        withContext(NonCancellable) { refreshAccounts(false, pending.accountId) }
                                    } else {
                                        val code = apiErrorCode(complete.errorBody()?.string())
                                        // Expired, email-failed and not-found cannot be retried,
                                        // so they clear the add and send the user back to the menu
                                        // after the error; other codes pause for retry.
                                        when (code) {
                                            "WHATSAPP_DEVICE_CHANGE_EXPIRED",
                                            "WHATSAPP_DEVICE_CHANGE_EMAIL_FAILED",
                                            "WHATSAPP_DEVICE_ADD_REQUEST_NOT_FOUND" -> {
                                                clearPendingWhatsAppDeviceAdd(context)
                                                retryableDeviceAdd = null
                                                pendingDeviceAdd = null
                                                returnToMenuAfterVerificationError = true
                                                error = whatsappEnrollmentErrorMessage(code)
                                            }
                                            else -> {
                                                Log.e("VeriFroWhatsAppVerify", "DEVICE_ADD_COMPLETE_FAILED requestId=${pending.requestId} code=$code")
                                                pauseDeviceAddForRetry(pending, whatsappEnrollmentErrorMessage(code))
                                            }
                                        }
                                    }
                                }
                            } catch (e: CancellationException) {
                                // Rethrown before the generic catch so a cancelled effect is not
                                // reported as a signing failure.
                                throw e
                            } catch (e: Exception) {
                                Log.e("VeriFroWhatsAppVerify", "DEVICE_ADD_CRYPTO_OR_COMPLETE_EXCEPTION requestId=${pending.requestId}", e)
                                pauseDeviceAddForRetry(pending, "אימות המכשיר לחשבון הוואטסאפ לא הצליח. נסה שוב")
                            } finally {
                                // Runs on every path, including cancellation.
                                deviceAddCompletionInProgress = false
                            }
                            // One completion attempt ends polling whatever its outcome.
                            return@LaunchedEffect
                        }
                    }
                    "COMPLETED" -> {
                        // A COMPLETED status ends the add with a refresh that shows the spinner
                        // and no result dialog.
                        clearPendingWhatsAppDeviceAdd(context)
                        retryableDeviceAdd = null
                        pendingDeviceAdd = null
                        refreshAccounts()
                        return@LaunchedEffect
                    }
                    "EMAIL_FAILED", "EXPIRED", "CANCELLED" -> {
                        // These fields are read only to decide whether WhatsApp had seen the
                        // message.
                        val failureReason = statusBody?.failureReason
                        val observedAt = statusBody?.observedAt
                        // Treated as sent when the server recorded an observation time or the
                        // failure was a phone or id mismatch found on an observed message.
                        val wasObserved = !observedAt.isNullOrBlank() ||
                            failureReason == "WHATSAPP_OBSERVED_PHONE_MISMATCH" ||
                            failureReason == "WHATSAPP_OBSERVED_LID_MISMATCH"
                        clearPendingWhatsAppDeviceAdd(context)
                        retryableDeviceAdd = null
                        pendingDeviceAdd = null
                        // An add whose message was never seen ends silently, with no dialog or
                        // notification.
                        if (!wasObserved) {
                            Log.i("VeriFroWhatsAppVerify", "DEVICE_ADD_CANCELLED_WITHOUT_SEND requestId=${pending.requestId} reason=$failureReason")
                            return@LaunchedEffect
                        }
                        Log.i("VeriFroWhatsAppVerify", "DEVICE_ADD_FAILURE_OBSERVED requestId=${pending.requestId} reason=$failureReason")
                        // The progress notification is shown briefly before the failure
                        // notification replaces it.
                        WhatsAppVerificationMessage.showVerificationProgress(context, pending.phone)
                        // The progress notification is shown first, then replaced by the failure
                        // result after 900 ms (not cancelled by clearing pendingDeviceAdd above).
                        withContext(NonCancellable) {
                            delay(900L)
                            deviceAddTimeoutPending = pending
                            WhatsAppVerificationMessage.showResultNotification(
                                context,
                                false,
                                "אימות WhatsApp נכשל. חזור ל־VeriFro כדי לנסות שנית"
                            )
                        }
                        return@LaunchedEffect
                    }
                    "EMAIL_CONFIRMATION_PENDING" -> {
                        clearPendingWhatsAppDeviceAdd(context)
                        retryableDeviceAdd = null
                        pendingDeviceAdd = null
                        error = null
                        showPendingDeviceAddition(accountId = pending.accountId, bindingId = null, requestId = pending.requestId)
                        val message = "חשבון ה־WhatsApp שמספרו ${pending.phone} קושר למכשיר זה"
                        successTitle = "האימות הצליח"
                        successMessage = message
                        WhatsAppVerificationMessage.showResultNotification(context, true, message)
                        // NonCancellable because clearing pendingDeviceAdd above cancels this
                        // effect, and the refresh must still run.
                        withContext(NonCancellable) { refreshAccounts(false, pending.accountId) }
                        return@LaunchedEffect
                    }
                }
            } catch (e: Exception) {
                Log.e("VeriFroWhatsAppVerify", "DEVICE_ADD_STATUS_EXCEPTION requestId=${pending.requestId}", e)
            }
            // Polls are spaced 1.5 s apart; exceptions above are logged and polling continues.
            delay(1500L)
        }
    }

    // Recomputed on each recomposition: an account qualifies when this device is not among its
    // devices, it is not the target of the pending add and its removal is not pending. For
    // accounts A (has this device), B and C (removal pending), only B qualifies.
    val deviceAddCandidates = accounts.filter { account ->
        !account.devices.any { it.isCurrentDevice } &&
            pendingDeviceAdd?.accountId != account.accountId &&
            !account.accountRemovalPending
    }

    // The scaffold body holds the account table; every dialog is drawn after it.
    ProfileAreaScaffold(
        "חשבונות וואטס אפ משוייכים למכשיר",
        profile,
        false,
        onBack,
        null,
        contentPadding = PaddingValues(0.dp)
    ) {
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            // The content gets plain values and callbacks; all state changes happen through these
            // lambdas.
            WhatsAppAccountDevicesContent(
                context = context,
                accounts = accounts,
                loading = loading,
                error = error,
                deviceAddCandidates = deviceAddCandidates,
                addingAccountId = addingAccountId,
                onClearError = { error = null },
                onPrepareAddDevice = { showDeviceAddSelection = true },
                pendingDeviceAdd = pendingDeviceAdd,
                onClearPendingDeviceAdd = {
                    clearPendingWhatsAppDeviceAdd(context)
                    pendingDeviceAdd = null
                },
                accountRemovalEmailReady = !accountRemovalEmail.isNullOrBlank(),
                onApproveCurrentDeviceRemoval = { account ->
                    if (accountRemovalEmail.isNullOrBlank()) {
                        // Shown instead of the dialog when no email is known.
                        error = "חסרה כתובת דוא\"ל לאימות הפעולה"
                    } else {
                        // Approving the removal of this device asks for the same e-mail confirmation
                        // as removing any device of the account.
                        removeCandidate = account.devices.firstOrNull { it.isCurrentDevice }?.let { account to it }
                    }
                },
                onRequestDeviceRemoval = { account, device -> removeCandidate = account to device },
                onHelp = { account, help -> pendingEmailHelp = WhatsAppPendingEmailHelp(account, help) }
            )
        }
    }

    // The selection dialog lists the current candidates; choosing one moves to the confirmation
    // dialog.
    if (showDeviceAddSelection) {
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            AlertDialog(
                onDismissRequest = { showDeviceAddSelection = false },
                confirmButton = {
                    TextButton(onClick = { showDeviceAddSelection = false }) { Text("ביטול") }
                },
                dismissButton = {},
                title = { Text("הוספת מכשיר") },
                text = {
                    Column {
                        // Each candidate is a button showing its phone; an empty list shows no
                        // buttons.
                        deviceAddCandidates.forEach { account ->
                            TextButton(onClick = {
                                showDeviceAddSelection = false
                                addCandidate = account
                            }) { Text(account.phone) }
                        }
                    }
                }
            )
        }
    }

    addCandidate?.let { selectedAccount ->
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            // Dismissing also clears addingAccountId so the add button is enabled again.
            AlertDialog(
                onDismissRequest = { addingAccountId = null; addCandidate = null },
                text = { Text("ניתן לשייך מכשיר רק ל־${selectedAccount.phone.toDisplayPhone()}.") },
                confirmButton = {
                    TextButton(onClick = {
                        addCandidate = null
                        startFreshDeviceAddVerification(
                            context, scope, errorState, deviceAddTimeoutPendingState, onBack, retryableDeviceAddState,
                            pendingDeviceAddState, deviceAddCompletionState, api, successMessageState, crypto, addingAccountIdState,
                            selectedAccount.accountId, selectedAccount.phone
                        )
                    }) { Text("אישור") }
                },
                dismissButton = {}
            )
        }
    }

    deviceAddTimeoutPending?.let { pending ->
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            // The waiting dialog cannot be dismissed from outside; its only button pauses the add
            // for retry with the timeout message and then hides the dialog.
            AlertDialog(
                onDismissRequest = {},
                title = { Text("המתנה לאימות הוואטסאפ") },
                text = { Text("עוד לא התקבל אימות מהמספר. כל עוד לא בוטלה ההוספה, ניתן להמתין במסך זה לקבלת האימות. בתום התהליך תתקבל הודעה עם תוצאת האימות.") },
                confirmButton = {
                    TextButton(onClick = {
                        pauseDeviceAddForRetry(pending, whatsappEnrollmentErrorMessage("WHATSAPP_DEVICE_ADD_TIMEOUT"))
                        deviceAddTimeoutPending = null
                    }) {
                        Text("ביטול")
                    }
                },
                dismissButton = {}
            )
        }
    }

    removeCandidate?.let { (account, device) ->
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            // The removal dialog sends a removal request that the server confirms by email.
            AlertDialog(
                onDismissRequest = { if (!removing) removeCandidate = null },
                title = { Text("הסרת מכשיר") },
                text = { Text("הפעולה תידרש אישור בדוא\"ל.") },
                confirmButton = {
                    TextButton(onClick = {
                        if (accountRemovalEmail.isNullOrBlank()) {
                            // The email is checked again here, since it can be missing when the
                            // dialog was opened from another path.
                            error = "חסרה כתובת דוא\"ל לאימות הפעולה"
                            removeCandidate = null
                        } else {
                            // Set before launching so the dialog cannot be dismissed while the
                            // request runs.
                            removing = true
                            // Only the first 8 characters of the binding id are logged.
                            Log.i("VeriFroWhatsAppVerify", "DEVICE_REMOVAL_INITIATED bindingId=${device.bindingId.take(8)}")
                            scope.launch {
                                // runCatching turns a thrown exception into onFailure, while an
                                // HTTP error response still arrives in onSuccess and is split by
                                // isSuccessful.
                                runCatching {
                                    api.requestWhatsAppDeviceRemoval(WhatsAppPendingRequestRequest(account.accountId, device.bindingId))
                                }
                                    .onSuccess { response ->
                                        if (response.isSuccessful) {
                                            Log.i("VeriFroWhatsAppVerify", "DEVICE_REMOVAL_CONFIRMATION_PENDING requestId=${response.body()?.requestId} bindingId=${device.bindingId.take(8)}")
                                            // On an HTTP success the dialog closes with a success
                                            // message; an error response or exception closes it
                                            // with an error message.
                                            removeCandidate = null
                                            successTitle = "בקשת הסרה נשלחה לדוא\"ל"
                                            // The email is stripped of format characters before it
                                            // is placed in the message.
                                            successMessage = "בקשת הסרת מכשיר הוואטסאפ של ${device.nickname} תאושר " +
                                                "לאחר לחיצה על כפתור האישור שנשלח אליך בדוא\"ל ${accountRemovalEmail.removeEmailControlChars()} " +
                                                "והמתנה לאישור ממרכז ניהול חתימה דיגיטלית."
                                        } else {
                                            val code = apiErrorCode(response.errorBody()?.string())
                                            Log.w(
                                                "VeriFroWhatsAppVerify",
                                                "DEVICE_REMOVAL_CONFIRM_FAILED bindingId=${device.bindingId.take(8)} code=$code httpCode=${response.code()}"
                                            )
                                            // The dialog closes on an HTTP error too, with the
                                            // error text mapped from the server code.
                                            removeCandidate = null
                                            error = whatsappEnrollmentErrorMessage(code)
                                        }
                                    }
                                    .onFailure { throwable ->
                                        Log.e("VeriFroWhatsAppVerify", "DEVICE_REMOVAL_CONFIRM_FAILED bindingId=${device.bindingId.take(8)}", throwable)
                                        removeCandidate = null
                                        error = whatsappEnrollmentErrorMessage(null)
                                    }
                                // Reset after both branches, so the dialog can be dismissed again.
                                removing = false
                            }
                        }
                    }) { Text("אישור") }
                },
                dismissButton = {}
            )
        }
    }

    // The help dialog shows the title and instructions passed to onHelp.
    pendingEmailHelp?.let { help ->
        WhatsAppMessageDialog(
            title = help.title,
            message = help.instructions,
            buttonText = "אישור",
            onClose = { pendingEmailHelp = null }
        )
    }

    error?.let { message ->
        WhatsAppMessageDialog(
            title = "הפעולה לא הושלמה",
            message = message,
            buttonText = "אישור",
            onClose = {
                error = null
                if (returnToMenuAfterVerificationError) {
                    // Reset before navigating so a later error does not send the user back as
                    // well.
                    returnToMenuAfterVerificationError = false
                    onBack()
                }
            }
        )
    }
    // The success dialog only closes; it does not refresh or navigate.
    successMessage?.let { message ->
        WhatsAppMessageDialog(
            title = successTitle,
            message = message,
            buttonText = "אישור",
            onClose = { successMessage = null }
        )
    }
}

fun readAccounts(state: MutableState<List<WhatsAppAccountDto>>): List<WhatsAppAccountDto> = state.value

fun readRefreshing(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writes the flag that the top-level refreshAccounts switches on and off around its request.
 */
private fun setRefreshing(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun readStatusMessage(state: MutableState<String?>): String? = state.value

private fun readPendingEmail(state: MutableState<String>): String = state.value

private fun readEmailCode(state: MutableState<String>): String = state.value

private fun readPendingEmailHelp(state: MutableState<WhatsAppPendingEmailHelp?>): WhatsAppPendingEmailHelp? = state.value

private fun readDeviceToRemove(
    state: MutableState<Pair<WhatsAppAccountDto, WhatsAppAccountDeviceDto>?>
): Pair<WhatsAppAccountDto, WhatsAppAccountDeviceDto>? = state.value

private fun readAccountToRemove(state: MutableState<WhatsAppAccountDto?>): WhatsAppAccountDto? = state.value

fun readAddingDevice(state: MutableState<Boolean>): Boolean = state.value

fun setAddingDevice(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

fun readAddDeviceEmail(state: MutableState<String>): String = state.value

fun readCodeSent(state: MutableState<Boolean>): Boolean = state.value

private fun setCodeSent(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

fun readPendingAdd(state: MutableState<PendingWhatsAppDeviceAdd?>): PendingWhatsAppDeviceAdd? = state.value

private fun readRetryAdd(state: MutableState<PendingWhatsAppDeviceAdd?>): PendingWhatsAppDeviceAdd? = state.value

private fun readLastAdd(state: MutableState<PendingWhatsAppDeviceAdd?>): PendingWhatsAppDeviceAdd? = state.value

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

fun setBusy(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun readConfirming(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirming(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

fun readInput(state: MutableState<String>): String = state.value

/**
 * Refreshes the list into the given state and keeps a locally added pending device when the server
 * list does not show it yet; showErrors decides whether failures reach the status text or only the
 * log.
 */
internal suspend fun refreshAccounts(
    api: ApiService,
    refreshingState: MutableState<Boolean>,
    accountsState: MutableState<List<WhatsAppAccountDto>>,
    statusState: MutableState<String?>,
    showErrors: Boolean = true,
    pendingDeviceAccountId: String? = null
) {
    // The refreshing flag is set before the request and cleared in finally on every path.
    setRefreshing(refreshingState, true)
    try {
        val refreshed = api.getWhatsAppAccounts()
        if (refreshed.isSuccessful) {
            val responseAccounts = refreshed.body()?.accounts.orEmpty()
            // Without a pending account id the server list is used as it is.
            val mergedAccounts = if (pendingDeviceAccountId.isNullOrBlank()) {
                responseAccounts
            } else {
                // Keep the locally shown pending device when the server list doesn't include it yet.
                val currentPendingDevice = readAccounts(accountsState)
                    .firstOrNull { it.accountId == pendingDeviceAccountId }
                    ?.devices
                    ?.firstOrNull { it.verificationStatus == "PENDING_EMAIL" && it.isCurrentDevice }
                // If the pending account shows no pending current device locally, there is nothing
                // to keep and the server list wins.
                if (currentPendingDevice == null) {
                    responseAccounts
                } else {
                    // The local pending device is appended only to the pending account, and only
                    // when the server copy has neither that binding id nor any pending current
                    // device. For example, a server list without it gets it appended; one that
                    // already lists it is left alone.
                    responseAccounts.map { account ->
                        if (account.accountId != pendingDeviceAccountId || account.devices.any {
                                it.bindingId == currentPendingDevice.bindingId ||
                                    it.verificationStatus == "PENDING_EMAIL" && it.isCurrentDevice
                            }
                        ) {
                            account
                        } else {
                            account.copy(devices = account.devices + currentPendingDevice)
                        }
                    }
                }
            }
            setAccounts(accountsState, mergedAccounts)
            // With showErrors the status text is cleared on success; otherwise it is left
            // untouched.
            if (showErrors) {
                setStatusMessage(statusState, null)
            }
        } else if (showErrors) {
            val refreshError = refreshed.errorBody()?.string()
            setStatusMessage(statusState, whatsappEnrollmentErrorMessage(apiErrorCode(refreshError)))
        } else {
            // Without showErrors a failed refresh only logs the HTTP code and keeps the list
            // unchanged.
            Log.w("VeriFroWhatsAppVerify", "DEVICE_LIST_REFRESH_FAILED_AFTER_SUCCESS code=${refreshed.code()}")
        }
    } catch (e: Exception) {
        if (showErrors) {
            setStatusMessage(statusState, "לא ניתן לטעון כרגע את המכשירים לחשבונות הוואטסאפ")
        } else {
            Log.w("VeriFroWhatsAppVerify", "DEVICE_LIST_REFRESH_EXCEPTION_AFTER_SUCCESS", e)
        }
    } finally {
        // Runs on every path, including exceptions.
        setRefreshing(refreshingState, false)
    }
}

/**
 * Adds a placeholder row for this device under one account so a device add waiting for email shows
 * before the server lists it.
 */
private fun showPendingDeviceAddition(
    accountsState: MutableState<List<WhatsAppAccountDto>>,
    accountId: String?,
    bindingId: String?,
    hint: String?
) {
    // The details of this device are copied from its first row in any account; without one, fixed
    // placeholders are used.
    val currentDevice = readAccounts(accountsState)
        .asSequence()
        .flatMap { account -> account.devices.asSequence() }
        .firstOrNull { it.isCurrentDevice }
    // A blank or missing binding id falls back to "pending-" plus the hint, so a null hint gives
    // "pending-null".
    val resolvedBindingId = bindingId?.trim()?.takeIf { it.isNotBlank() }
        ?: "pending-$hint"
    // The placeholder is always the current device and waits on email, which is the state the
    // table labels as waiting for email.
    val pendingDevice = WhatsAppAccountDeviceDto(
        bindingId = resolvedBindingId,
        deviceId = currentDevice?.deviceId ?: "pending-current-device",
        nickname = currentDevice?.nickname ?: "המכשיר הנוכחי",
        model = currentDevice?.model,
        verificationStatus = "PENDING_EMAIL",
        lastVerifiedScanAt = null,
        hasHistoricalVerification = false,
        isCurrentDevice = true,
    )
    // Only the given account gets the row, and only if it has neither that binding id nor another
    // pending current device, so calling this twice adds one row.
    val updatedAccounts = readAccounts(accountsState).map { account ->
        if (account.accountId != accountId || account.devices.any {
                it.bindingId == resolvedBindingId || it.verificationStatus == "PENDING_EMAIL" && it.isCurrentDevice
            }
        ) {
            account
        } else {
            account.copy(devices = account.devices + pendingDevice)
        }
    }
    setAccounts(accountsState, updatedAccounts)
}

/**
 * Top-level pause for a device add: keeps the record in preferences marked paused, moves the
 * request to retry state and sends a failure notification.
 */
private fun pauseDeviceAddForRetry(
    context: Context,
    retryAddState: MutableState<PendingWhatsAppDeviceAdd?>,
    pendingAddState: MutableState<PendingWhatsAppDeviceAdd?>,
    codeSentState: MutableState<Boolean>,
    lastAddState: MutableState<PendingWhatsAppDeviceAdd?>,
    statusState: MutableState<String?>,
    pending: PendingWhatsAppDeviceAdd,
    submittedHint: String? = null
) {
    // Only the paused flag changes in preferences, so the record loads as retryable next time.
    pausePendingWhatsAppDeviceAdd(context)
    setRetryAdd(retryAddState, pending)
    // Clearing the pending state ends any polling loop keyed on it.
    setPendingAdd(pendingAddState, null)
    setCodeSent(codeSentState, false)
    setLastAdd(lastAddState, pending)
    // The status text is cleared rather than set to an error.
    setStatusMessage(statusState, null)
    WhatsAppVerificationMessage.showResultNotification(
        context,
        false,
        "אימות WhatsApp נכשל. חזור ל־VeriFro כדי לנסות שנית",
    )
}

// Starts a fresh device-add verification: checks that WhatsApp is installed, wires up the
// result actions, and then starts the device-add request on the server.
internal fun startFreshDeviceAddVerification(
    context: Context,
    scope: CoroutineScope,
    errorMessage: MutableState<String?>,
    deviceAddTimeoutPending: MutableState<PendingWhatsAppDeviceAdd?>,
    onBack: () -> Unit,
    retryableDeviceAdd: MutableState<PendingWhatsAppDeviceAdd?>,
    pendingDeviceAdd: MutableState<PendingWhatsAppDeviceAdd?>,
    completingDeviceAdd: MutableState<Boolean>,
    api: ApiService,
    successMessage: MutableState<String?>,
    crypto: WhatsAppAccountCrypto,
    addingAccountId: MutableState<String?>,
    accountId: String,
    phone: String,
) {
    // Checked first, so without WhatsApp nothing is changed and no request is sent.
    if (!WhatsAppVerificationMessage.isWhatsAppInstalled(context)) {
        setErrorMessage(errorMessage, "לא ניתן למצוא את אפליקציית וואטסאפ במכשיר")
        return
    }

    // Callbacks are positional in the order retry, cancel, success; they capture these state
    // objects, the scope and the account.
    WhatsAppVerificationMessage.configureResultActions(
        {
            // A retry hides the waiting dialog and repeats every step of this function for the
            // same account and phone.
            setDeviceAddTimeoutPending(deviceAddTimeoutPending, null)
            startFreshDeviceAddVerification(
                context,
                scope,
                errorMessage,
                deviceAddTimeoutPending,
                onBack,
                retryableDeviceAdd,
                pendingDeviceAdd,
                completingDeviceAdd,
                api,
                successMessage,
                crypto,
                addingAccountId,
                accountId,
                phone,
            )
        },
        {
            // Read before the state is cleared, so the server cancel below targets the paused
            // request.
            val currentPending = getRetryableDeviceAdd(retryableDeviceAdd)
            setDeviceAddTimeoutPending(deviceAddTimeoutPending, null)
            setRetryableDeviceAdd(retryableDeviceAdd, null)
            setPendingDeviceAdd(pendingDeviceAdd, null)
            setCompletingDeviceAdd(completingDeviceAdd, false)
            clearPendingWhatsAppDeviceAdd(context)
            WhatsAppVerificationMessage.clearResultActions()
            if (currentPending != null) {
                // The server cancel runs in the background and its failure is ignored.
                scope.launch {
                    try { api.cancelWhatsAppDeviceAdd(currentPending.requestId) } catch (_: Exception) {}
                }
            }
            // Cancelling from the notification always leaves the screen.
            onBack()
        },
        {
            // Success clears the local state and the registered actions but does not navigate.
            setSuccessMessage(successMessage, null)
            clearPendingWhatsAppDeviceAdd(context)
            setRetryableDeviceAdd(retryableDeviceAdd, null)
            setPendingDeviceAdd(pendingDeviceAdd, null)
            setDeviceAddTimeoutPending(deviceAddTimeoutPending, null)
            setCompletingDeviceAdd(completingDeviceAdd, false)
            WhatsAppVerificationMessage.clearResultActions()
        },
    )

    scope.launch {
        // Set first so the add button is disabled before the first suspending call.
        setAddingAccountId(addingAccountId, accountId)
        setDeviceAddTimeoutPending(deviceAddTimeoutPending, null)
        setErrorMessage(errorMessage, null)
        try {
            // A paused earlier add is cancelled on the server as a best effort before the new one
            // starts.
            val previousPending = getRetryableDeviceAdd(retryableDeviceAdd)
            if (previousPending != null) {
                try { api.cancelWhatsAppDeviceAdd(previousPending.requestId) } catch (_: Exception) {}
            }
            // Cleared before the start request, so a failure below leaves no stale record.
            clearPendingWhatsAppDeviceAdd(context)
            setRetryableDeviceAdd(retryableDeviceAdd, null)
            setPendingDeviceAdd(pendingDeviceAdd, null)

            // The key is looked up by the phone passed in, which completeDeviceAddResponse later
            // uses to sign the payload.
            val publicKey = crypto.getPublicKeyPem(phone)
            val response = api.startWhatsAppDeviceAdd(
                accountId,
                WhatsAppDeviceAddStartRequest(publicKey),
            )
            val body = response.body()
            // On failure nothing was stored and the error text is mapped from the server code.
            if (!response.isSuccessful || body == null) {
                val code = apiErrorCode(response.errorBody()?.string())
                setErrorMessage(errorMessage, whatsappEnrollmentErrorMessage(code))
                return@launch
            }

            // Built from the response, so the stored account id and phone are the server's.
            val pending = PendingWhatsAppDeviceAdd(
                requestId = body.requestId,
                accountId = body.accountId,
                phone = body.phone,
                nonce = body.nonce,
                signaturePayload = body.signaturePayload,
                expiresAt = body.expiresAt,
            )
            // Saved with paused false before state is set, so a restart during the WhatsApp
            // hand-off resumes polling.
            savePendingWhatsAppDeviceAdd(context, pending)
            // Setting it starts the polling effect for this request.
            setPendingDeviceAdd(pendingDeviceAdd, pending)
            Log.i("VeriFroWhatsAppVerify", "DEVICE_ADD_START requestId=${pending.requestId}")
            val opened = WhatsAppVerificationMessage.openVerificationMessage(context, pending.requestId, pending.phone)
            // Once WhatsApp opens, the polling effect takes over.
            if (opened) {
                return@launch
            }

            // WhatsApp could not be opened: withdraw the request on the server.
            try { api.cancelWhatsAppDeviceAdd(pending.requestId) } catch (_: Exception) {}
            // The record is removed so the request cannot come back as pending after a restart.
            clearPendingWhatsAppDeviceAdd(context)
            setPendingDeviceAdd(pendingDeviceAdd, null)
            setErrorMessage(errorMessage, "לא ניתן לפתוח את WhatsApp")
        } catch (e: Exception) {
            // Exceptions from the key, the request or the save all get one generic start error.
            Log.e("VeriFroWhatsAppVerify", "DEVICE_ADD_START_FAILED", e)
            setErrorMessage(errorMessage, "לא ניתן להתחיל כרגע את תהליך אימות המכשיר")
        } finally {
            // Runs on every path, so the add button is enabled again.
            setAddingAccountId(addingAccountId, null)
        }
    }
}

/**
 * A blank email falls back to a generic account-email phrase; the table passes "" here, so its
 * help text always uses that phrase.
 */
internal fun whatsAppRemovalEmailMessage(email: String): String {
    // The chosen value is wrapped so an address keeps left-to-right order inside the sentence.
    val value = email.trim().ifBlank { "כתובת המייל הרשומה בחשבון" }
    return "נשלח מייל לכתובת ${ltrInline(value)} להשלמת תהליך הסרת חשבון הוואטסאפ לאימות ממכשיר זה"
}

/**
 * The same fallback applies for a blank email; actionText is inserted unchanged as the button name
 * the user has to press.
 */
internal fun pendingEmailHelpMessage(email: String, actionText: String): String {
    val value = email.trim().ifBlank { "כתובת המייל הרשומה בחשבון" }
    return "נשלח מייל לכתובת ${ltrInline(value)} כדי להשלים את התהליך, יש ללחוץ במייל על כפתור $actionText, הקישור תקף ל־24 שעות"
}

/**
 * Writes every field with paused false; apply stores asynchronously, so the call returns before
 * the write reaches disk.
 */
private fun savePendingWhatsAppDeviceAdd(context: Context, pending: PendingWhatsAppDeviceAdd) {
    context.getSharedPreferences("verifro_whatsapp_device_add", Context.MODE_PRIVATE)
        .edit()
        .putString("request_id", pending.requestId)
        .putString("account_id", pending.accountId)
        .putString("phone", pending.phone)
        .putString("nonce", pending.nonce)
        .putString("signature_payload", pending.signaturePayload)
        .putString("expires_at", pending.expiresAt)
        .putBoolean("paused", false)
        .apply()
}

// Returns the stored request regardless of the paused flag; expiresAt may be empty.
private fun readStoredPendingWhatsAppDeviceAdd(context: Context): PendingWhatsAppDeviceAdd? {
    // Missing keys read as null and become empty after trim and orEmpty.
    val prefs = context.getSharedPreferences("verifro_whatsapp_device_add", Context.MODE_PRIVATE)
    val requestId = prefs.getString("request_id", null)?.trim().orEmpty()
    val accountId = prefs.getString("account_id", null)?.trim().orEmpty()
    val phone = prefs.getString("phone", null)?.trim().orEmpty()
    val nonce = prefs.getString("nonce", null)?.trim().orEmpty()
    val signaturePayload = prefs.getString("signature_payload", null)?.trim().orEmpty()
    val expiresAt = prefs.getString("expires_at", null)?.trim().orEmpty()
    // A record missing any of the first five fields counts as absent; after clear() every field is
    // empty, so this returns null.
    if (requestId.isBlank() || accountId.isBlank() || phone.isBlank() || nonce.isBlank() || signaturePayload.isBlank()) return null
    return PendingWhatsAppDeviceAdd(requestId, accountId, phone, nonce, signaturePayload, expiresAt)
}

// Only an active (not paused) request is pending.
private fun loadPendingWhatsAppDeviceAdd(context: Context): PendingWhatsAppDeviceAdd? {
    // A paused record is not pending; the default false means a record saved without the flag
    // counts as pending.
    if (context.getSharedPreferences("verifro_whatsapp_device_add", Context.MODE_PRIVATE).getBoolean("paused", false)) return null
    return readStoredPendingWhatsAppDeviceAdd(context)
}

// Only a paused request can be retried.
private fun loadRetryableWhatsAppDeviceAdd(context: Context): PendingWhatsAppDeviceAdd? {
    // Only a paused record can be retried, so the pending and retryable loads never both return
    // it.
    if (!context.getSharedPreferences("verifro_whatsapp_device_add", Context.MODE_PRIVATE).getBoolean("paused", false)) return null
    return readStoredPendingWhatsAppDeviceAdd(context)
}

/**
 * Only the flag changes; the stored request stays for a later retry or cancel.
 */
private fun pausePendingWhatsAppDeviceAdd(context: Context) {
    context.getSharedPreferences("verifro_whatsapp_device_add", Context.MODE_PRIVATE)
        .edit()
        .putBoolean("paused", true)
        .apply()
}

private fun resumePendingWhatsAppDeviceAdd(context: Context) {
    context.getSharedPreferences("verifro_whatsapp_device_add", Context.MODE_PRIVATE)
        .edit()
        .putBoolean("paused", false)
        .apply()
}

private fun clearPendingWhatsAppDeviceAdd(context: Context) {
    // Removes every key, including the flag, so both loads return null afterwards.
    context.getSharedPreferences("verifro_whatsapp_device_add", Context.MODE_PRIVATE).edit().clear().apply()
}

/**
 * Same layout as the device-add record, without an account id.
 */
private fun savePendingWhatsAppEnrollment(context: Context, pending: PendingWhatsAppEnrollment) {
    context.getSharedPreferences("verifro_whatsapp_enrollment", Context.MODE_PRIVATE)
        .edit()
        .putString("request_id", pending.requestId)
        .putString("phone", pending.phone)
        .putString("nonce", pending.nonce)
        .putString("signature_payload", pending.signaturePayload)
        .putString("expires_at", pending.expiresAt)
        .putBoolean("paused", false)
        .apply()
}

// Returns the stored enrollment regardless of the paused flag; expiresAt may be empty.
private fun readStoredPendingWhatsAppEnrollment(context: Context): PendingWhatsAppEnrollment? {
    val prefs = context.getSharedPreferences("verifro_whatsapp_enrollment", Context.MODE_PRIVATE)
    val requestId = prefs.getString("request_id", null)?.trim().orEmpty()
    val phone = prefs.getString("phone", null)?.trim().orEmpty()
    val nonce = prefs.getString("nonce", null)?.trim().orEmpty()
    val signaturePayload = prefs.getString("signature_payload", null)?.trim().orEmpty()
    val expiresAt = prefs.getString("expires_at", null)?.trim().orEmpty()
    // The same four-field check as the device-add read; a cleared file yields null.
    if (requestId.isBlank() || phone.isBlank() || nonce.isBlank() || signaturePayload.isBlank()) return null
    return PendingWhatsAppEnrollment(requestId, phone, nonce, signaturePayload, expiresAt)
}

/**
 * A paused enrollment is not restored as pending.
 */
private fun loadPendingWhatsAppEnrollment(context: Context): PendingWhatsAppEnrollment? {
    if (context.getSharedPreferences("verifro_whatsapp_enrollment", Context.MODE_PRIVATE).getBoolean("paused", false)) return null
    return readStoredPendingWhatsAppEnrollment(context)
}

/**
 * Only a paused enrollment is restored as retryable.
 */
private fun loadRetryableWhatsAppEnrollment(context: Context): PendingWhatsAppEnrollment? {
    if (!context.getSharedPreferences("verifro_whatsapp_enrollment", Context.MODE_PRIVATE).getBoolean("paused", false)) return null
    return readStoredPendingWhatsAppEnrollment(context)
}

/**
 * Keeps the stored enrollment and only marks it paused.
 */
private fun pausePendingWhatsAppEnrollment(context: Context) {
    context.getSharedPreferences("verifro_whatsapp_enrollment", Context.MODE_PRIVATE)
        .edit()
        .putBoolean("paused", true)
        .apply()
}

private fun resumePendingWhatsAppEnrollment(context: Context) {
    context.getSharedPreferences("verifro_whatsapp_enrollment", Context.MODE_PRIVATE)
        .edit()
        .putBoolean("paused", false)
        .apply()
}

/**
 * Removes the record and its flag together.
 */
private fun clearPendingWhatsAppEnrollment(context: Context) {
    context.getSharedPreferences("verifro_whatsapp_enrollment", Context.MODE_PRIVATE).edit().clear().apply()
}

/**
 * Callers pass errorBody()?.string(), which consumes the body, so each response's error body is
 * read in one place only.
 */
internal fun apiErrorCode(rawBody: String?): String? {
    val body = rawBody ?: return null
    // Blank or missing bodies give no code, which the message mapper turns into the generic text.
    if (body.isBlank()) return null
    // Reads the error field: {"error":"WHATSAPP_ENROLLMENT_NOT_FOUND"} gives that code, a body
    // without the field gives an empty string and so null, and text that is not JSON makes the
    // constructor throw, which also gives null.
    return runCatching { JSONObject(body).optString("error") }
        .getOrNull()
        ?.takeIf { it.isNotBlank() }
}

// Right-to-left dialog that shows a title, a message and a single close button.
// Dismissing from outside does nothing; only the button closes it.

@Composable
internal fun WhatsAppMessageDialog(
    title: String,
    message: String,
    buttonText: String,
    onClose: () -> Unit
) {
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        // The dialog sets right alignment on its texts in addition to the RTL direction around it.
        AlertDialog(
            onDismissRequest = {},
            title = {
                Text(
                    text = title,
                    color = PlusJakartaColors.TopBitterSweet,
                    style = MaterialTheme.typography.titleLarge.copy(
                        fontFamily = AppTypography.titleLarge.fontFamily,
                        fontWeight = FontWeight.ExtraBold
                    ),
                    textAlign = TextAlign.Right
                )
            },
            text = {
                Text(
                    text = message,
                    color = PlusJakartaColors.TpsDetailText,
                    style = MaterialTheme.typography.bodyLarge.copy(
                        fontFamily = AppTypography.bodyLarge.fontFamily,
                        fontWeight = FontWeight.SemiBold
                    ),
                    textAlign = TextAlign.Right
                )
            },
            confirmButton = {
                WhatsAppOutlinedActionButton(
                    text = buttonText,
                    onClick = onClose,
                    modifier = Modifier.widthIn(max = 180.dp)
                )
            }
        )
    }
}

/**
 * One device row in three weighted columns: name, status with optional help, and the delete button
 * or a dash.
 */
@Composable
internal fun VerifiedWhatsAppDeviceTableRow(
    device: WhatsAppAccountDeviceDto,
    accountRemovalPending: Boolean = false,
    pendingDeviceAddition: Boolean = false,
    onStatusHelp: (() -> Unit)? = null,
    onRemove: (() -> Unit)? = null
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weights 1.45, 1 and 0.8 split the row width, so the name column gets the largest share.
        Column(
            modifier = Modifier.weight(1.45f),
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = device.nickname.ifBlank { "מכשיר וריפרו" },
                modifier = Modifier.fillMaxWidth(),
                fontSize = 13.sp,
                fontWeight = if (device.isCurrentDevice) FontWeight.SemiBold else FontWeight.Normal,
                textAlign = TextAlign.Right
            )
            // The current device gets a second, smaller line under its name.
            if (device.isCurrentDevice) {
                Text(
                    text = "(הטלפון הנוכחי)",
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Right
                )
            }
        }
        // Green only when the device is verified and neither it nor its account is waiting for
        // removal.
        val verified = !accountRemovalPending && !device.removalPending && device.verificationStatus == "VERIFIED"
        // Order decides the label: account removal, device removal, verified, then a device add in
        // progress, then waiting for email. A verified device whose account has a pending add
        // still shows as verified.
        val statusText = when {
            accountRemovalPending -> "בהמתנה לאישור הסרת חשבון במייל"
            device.removalPending -> "בהמתנה לאישור הסרה במייל"
            device.verificationStatus == "VERIFIED" -> "מאומת"
            pendingDeviceAddition -> "בתהליך הוספה"
            device.verificationStatus == "PENDING_EMAIL" -> "בהמתנה לאימות במייל"
            else -> "לא פעיל"
        }
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.Top
        ) {
            // The question mark appears only when help is provided, and the status text below is
            // clickable in the same case.
            if (onStatusHelp != null) {
                Text(
                    text = "?",
                    modifier = Modifier.clickable(onClick = onStatusHelp),
                    color = if (verified) Color(0xFF2E7D32) else Color(0xFF9A6700),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Right
                )
            }
            Text(
                text = statusText,
                modifier = if (onStatusHelp != null) Modifier.clickable(onClick = onStatusHelp) else Modifier,
                color = if (verified) Color(0xFF2E7D32) else Color(0xFF9A6700),
                fontSize = 12.sp,
                textAlign = TextAlign.Right
            )
        }
        Box(
            modifier = Modifier.weight(0.8f),
            contentAlignment = Alignment.Center
        ) {
            // The delete button appears only when a remove action is given; otherwise a dash keeps
            // the column filled.
            if (onRemove != null) {
                OutlinedButton(
                    onClick = onRemove,
                    modifier = Modifier.height(34.dp),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)
                ) { Text("מחק מכשיר", fontSize = 12.sp) }
            } else {
                Text("—", textAlign = TextAlign.Center)
            }
        }
    }
}

/**
 * A full-width menu row with an icon, a title and description, an arrow, and a divider below.
 */
@Composable
internal fun WhatsAppNavigationRow(
    icon: String,
    title: String,
    description: String,
    onClick: () -> Unit
) {
    // clickable comes before padding, so the touch area includes the padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = icon,
            modifier = Modifier.width(34.dp),
            fontSize = 19.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.width(10.dp))
        // The text column takes the remaining width between the icon and the arrow.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                modifier = Modifier.fillMaxWidth(),
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Right
            )
            Spacer(Modifier.height(3.dp))
            Text(
                text = description,
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                textAlign = TextAlign.Right
            )
        }
        Spacer(Modifier.width(8.dp))
        Text(
            text = "←",
            modifier = Modifier.width(30.dp),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
    // Drawn after every row, so the last row also ends with a divider.
    Divider()
}

/**
 * Shows a label and its value; a label containing the WhatsApp number text wraps the value for
 * left-to-right display.
 */
@Composable
internal fun ReadOnlyWhatsAppField(label: String, value: String) {
    Text(
        text = label,
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
        textAlign = TextAlign.Right
    )
    // Phone number fields are shown left-to-right inside the RTL layout
    val displayValue =
        if (label.contains("מספר וואטסאפ")) ltrPhone(value) else value
    Text(
        text = displayValue,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 2.dp, bottom = 10.dp),
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Right
    )
}

// A link request kept (also in prefs) until the server observed the message and it was completed.
data class PendingWhatsAppEnrollment(
    val requestId: String,
    val phone: String,
    val nonce: String,
    val signaturePayload: String,
    val expiresAt: String
)

/**
 * A stored device-add request; the same fields as an enrollment plus the account it targets, saved
 * under matching preference keys.
 */
data class PendingWhatsAppDeviceAdd(
    val requestId: String,
    val accountId: String,
    val phone: String,
    val nonce: String,
    val signaturePayload: String,
    val expiresAt: String
)

/**
 * The first onHelp argument becomes the title even where the call site names it account, as in the
 * install check and the status help.
 */
data class WhatsAppPendingEmailHelp(val title: String, val instructions: String)

/**
 * Completes an observed enrolment: the stored signaturePayload signed with the number's key, sent
 * with the same requestId and nonce, as completeDeviceAddResponse does for a device add.
 */
private suspend fun completeEnrollment(
    crypto: WhatsAppAccountCrypto,
    pending: PendingWhatsAppEnrollment,
    api: ApiService,
): Response<WhatsAppDeviceChangeResponse> {
    /**
     * Signs the stored payload with the key for the stored phone, which is the key whose public
     * half was sent when the request started.
     */
    val signature = crypto.signPayload(pending.phone, pending.signaturePayload)
    /**
     * The requestId and nonce come unchanged from the start response stored in pending.
     */
    return api.completeWhatsAppAccountEnrollment(
        WhatsAppEnrollmentCompleteRequest(requestId = pending.requestId, nonce = pending.nonce, signature = signature)
    )
}

/**
 * Shared by both flows; a null or unknown code gives the generic failure text.
 */
internal fun whatsappEnrollmentErrorMessage(code: String?): String = when (code) {
    "WHATSAPP_ENROLLMENT_NOT_FOUND", "WHATSAPP_DEVICE_ADD_REQUEST_NOT_FOUND" -> "הבקשה לא נמצאה. יש להתחיל מחדש"
    "WHATSAPP_DEVICE_CHANGE_EXPIRED" -> "תוקף הבקשה פג. יש להתחיל מחדש"
    "WHATSAPP_DEVICE_CHANGE_EMAIL_FAILED" -> "שליחת המייל לאישור נכשלה. נסה שוב מאוחר יותר"
    "WHATSAPP_DEVICE_ADD_TIMEOUT" -> "עוד לא התקבל אימות מהמספר. ניתן לנסות שוב"
    else -> "אימות חשבון הוואטסאפ לא הצליח. נסה שוב"
}

/**
 * A null email becomes empty, so the help text falls back to the generic account-email phrase.
 */
internal fun whatsAppAccountEmailSuccessMessage(email: String?): String =
    pendingEmailHelpMessage(email.orEmpty(), "הוסף חשבון")

// Keeps an address or number in left-to-right order inside a right-to-left sentence.
internal fun ltrInline(value: String): String = "\u2066$value\u2069"

internal fun ltrPhone(value: String): String = ltrInline(value)

/**
 * Wraps the value like ltrInline, with a different opening mark and the same closing mark.
 */
internal fun rtlBlockText(value: String): String = "\u2067$value\u2069"

/**
 * Replaces a leading +972 with 0 before wrapping: "+972501234567" becomes "0501234567"; any other
 * value is only wrapped.
 */
internal fun String.toDisplayPhone(): String = ltrPhone(if (startsWith("+972")) "0" + removePrefix("+972") else this)

/**
 * Drops every character of the Unicode format category and then trims, which also removes the
 * marks ltrInline adds.
 */
internal fun String.removeEmailControlChars(): String = filterNot { Character.getType(it) == Character.FORMAT.toInt() }.trim()

/**
 * Fixed colours used only by the message dialog.
 */
private object PlusJakartaColors {
    val TopBitterSweet = Color(0xFFFE6F5E)
    val TpsDetailText = Color(0xFF3C3C43)
}

/**
 * A default Typography instance; the dialog takes only its font families and keeps the rest of the
 * style from the theme.
 */
private val AppTypography = Typography()

/**
 * A plain outlined button whose only content is the given text.
 */
@Composable
private fun WhatsAppOutlinedActionButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    OutlinedButton(onClick = onClick, modifier = modifier) { Text(text) }
}

/**
 * Setters used by the top-level helpers; each one writes state.value, which recomposes every
 * composable that read that state.
 */
internal fun setAccounts(state: MutableState<List<WhatsAppAccountDto>>, value: List<WhatsAppAccountDto>) { state.value = value }
internal fun setStatusMessage(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setRetryAdd(state: MutableState<PendingWhatsAppDeviceAdd?>, value: PendingWhatsAppDeviceAdd?) { state.value = value }
internal fun setPendingAdd(state: MutableState<PendingWhatsAppDeviceAdd?>, value: PendingWhatsAppDeviceAdd?) { state.value = value }
internal fun setLastAdd(state: MutableState<PendingWhatsAppDeviceAdd?>, value: PendingWhatsAppDeviceAdd?) { state.value = value }
internal fun writeSavedEnrollment(state: MutableState<PendingWhatsAppEnrollment?>, value: PendingWhatsAppEnrollment?) { state.value = value }
internal fun writeCandidateEnrollment(state: MutableState<PendingWhatsAppEnrollment?>, value: PendingWhatsAppEnrollment?) { state.value = value }
internal fun writeBackupEnrollment(state: MutableState<PendingWhatsAppEnrollment?>, value: PendingWhatsAppEnrollment?) { state.value = value }
internal fun writePhoneText(state: MutableState<String?>, value: String?) { state.value = value }
internal fun writeStatusText(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setDeviceAddTimeoutPending(state: MutableState<PendingWhatsAppDeviceAdd?>, value: PendingWhatsAppDeviceAdd?) { state.value = value }
internal fun getRetryableDeviceAdd(state: MutableState<PendingWhatsAppDeviceAdd?>): PendingWhatsAppDeviceAdd? = state.value
internal fun setRetryableDeviceAdd(state: MutableState<PendingWhatsAppDeviceAdd?>, value: PendingWhatsAppDeviceAdd?) { state.value = value }
internal fun setPendingDeviceAdd(state: MutableState<PendingWhatsAppDeviceAdd?>, value: PendingWhatsAppDeviceAdd?) { state.value = value }
internal fun setCompletingDeviceAdd(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setSuccessMessage(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setAddingAccountId(state: MutableState<String?>, value: String?) { state.value = value }

/**
 * The accounts and their devices: the add-device entry, one table row per device with its status
 * help and removal, and the spinner while loading.
 */
@Composable
private fun WhatsAppAccountDevicesContent(
    context: Context,
    accounts: List<WhatsAppAccountDto>,
    loading: Boolean,
    error: String?,
    deviceAddCandidates: List<WhatsAppAccountDto>,
    addingAccountId: String?,
    onClearError: () -> Unit,
    onPrepareAddDevice: () -> Unit,
    pendingDeviceAdd: PendingWhatsAppDeviceAdd?,
    onClearPendingDeviceAdd: () -> Unit,
    accountRemovalEmailReady: Boolean,
    onApproveCurrentDeviceRemoval: (WhatsAppAccountDto) -> Unit,
    onRequestDeviceRemoval: (WhatsAppAccountDto, WhatsAppAccountDeviceDto) -> Unit,
    onHelp: (String, String) -> Unit
) {
    // The whole table scrolls, and its padding applies inside the scroll area.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        // During a refresh with loading, the spinner is shown above the previous accounts, which
        // stay listed.
        if (loading) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
        if (!loading && accounts.isEmpty()) {
            Text("אין עדיין חשבון וואטסאפ", Modifier.fillMaxWidth(), textAlign = TextAlign.Right)
        }
        // The add button is hidden while loading and disabled while an add is starting or no
        // account can take this device.
        if (!loading) {
            Button(
                onClick = {
                    if (!WhatsAppVerificationMessage.isWhatsAppInstalled(context)) {
                        onHelp("הפעולה לא הושלמה", "לא ניתן למצוא את אפליקציית וואטסאפ במכשיר")
                    } else {
                        onPrepareAddDevice()
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                enabled = addingAccountId == null && deviceAddCandidates.isNotEmpty()
            ) { Text("הוסף מכשיר נוסף") }
        }
        // Each account shows its phone and then one row per device, closed by a divider.
        accounts.forEach { account ->
            ReadOnlyWhatsAppField("מספר וואטסאפ", account.phone)
            account.devices.forEach { device ->
                VerifiedWhatsAppDeviceTableRow(
                    device = device,
                    accountRemovalPending = account.accountRemovalPending,
                    pendingDeviceAddition = pendingDeviceAdd?.accountId == account.accountId || account.deviceAddBindingId == device.bindingId,
                    onStatusHelp = when {
                        // Removal help goes first; it passes an empty email, so the generic
                        // account-email phrase is used.
                        device.removalPending -> { { onHelp("הסרת מכשיר ממתינה לאישור במייל", whatsAppRemovalEmailMessage("")) } }
                        // Devices waiting for email get add help; other devices have no help link.
                        device.verificationStatus == "PENDING_EMAIL" -> {
                            { onHelp("הוספת מכשיר ממתינה לאימות במייל", pendingEmailHelpMessage("", "הוסף מכשיר")) }
                        }
                        else -> null
                    },
                    onRemove = if (accountRemovalEmailReady && !device.removalPending && !account.accountRemovalPending) {
                        { if (device.isCurrentDevice) onApproveCurrentDeviceRemoval(account) else onRequestDeviceRemoval(account, device) }
                    } else null
                )
            }
            // The divider spacing separates accounts from one another.
            Divider(modifier = Modifier.padding(vertical = 14.dp))
        }
    }
}
