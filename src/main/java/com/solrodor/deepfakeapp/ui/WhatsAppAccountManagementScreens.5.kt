package com.solrodor.deepfakeapp.ui

import android.util.Log
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.solrodor.deepfakeapp.WhatsAppAccountCrypto
import com.solrodor.deepfakeapp.WhatsAppVerificationMessage
import com.solrodor.deepfakeapp.network.ApiClient
import com.solrodor.deepfakeapp.network.ProfileResponse
import com.solrodor.deepfakeapp.network.WhatsAppAccountDeviceDto
import com.solrodor.deepfakeapp.network.WhatsAppAccountDto
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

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
    var accounts by remember { mutableStateOf<List<WhatsAppAccountDto>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var successMessage by remember { mutableStateOf<String?>(null) }
    var successTitle by remember { mutableStateOf("הבקשה נשלחה") }
    var pendingEmailHelp by remember { mutableStateOf<WhatsAppPendingEmailHelp?>(null) }
    var removeCandidate by remember { mutableStateOf<Pair<WhatsAppAccountDto, WhatsAppAccountDeviceDto>?>(null) }
    var addCandidate by remember { mutableStateOf<WhatsAppAccountDto?>(null) }
    var removing by remember { mutableStateOf(false) }
    var addingAccountId by remember { mutableStateOf<String?>(null) }
    var deviceAddCompletionInProgress by remember { mutableStateOf(false) }
    var pendingDeviceAdd by remember { mutableStateOf(loadPendingWhatsAppDeviceAdd(context)) }
    var retryableDeviceAdd by remember { mutableStateOf(loadRetryableWhatsAppDeviceAdd(context)) }
    var deviceAddTimeoutPending by remember { mutableStateOf<PendingWhatsAppDeviceAdd?>(null) }
    var showDeviceAddSelection by remember { mutableStateOf(false) }
    var returnToMenuAfterVerificationError by remember { mutableStateOf(false) }
    // Re-initialised whenever the profile email changes; a null email becomes an empty string. A
    // blank value blocks removal and approval actions.
    var accountRemovalEmail by remember(profile?.email) { mutableStateOf((profile?.email ?: "").trim()) }

    // On failure the previous account list is kept and only the error is set. Loading is reset in
    // every case, including exceptions.
    suspend fun refreshAccounts(showLoading: Boolean = true, selectedAccountId: String? = null) {
        if (showLoading) loading = true
        try {
            val response = api.getWhatsAppAccounts()
            if (response.isSuccessful) {
                accounts = response.body()?.accounts.orEmpty()
            } else {
                error = whatsappEnrollmentErrorMessage(apiErrorCode(response.errorBody()?.string()))
            }
        } catch (e: Exception) {
            error = whatsappEnrollmentErrorMessage(null)
        } finally {
            loading = false
        }
    }

    // Removes the persisted pending add but keeps it in memory as retryable. It also stops the
    // polling loop, since pendingDeviceAdd becomes null, and shows the message as an error.
    fun pauseDeviceAddForRetry(add: PendingWhatsAppDeviceAdd, message: String) {
        clearPendingWhatsAppDeviceAdd(context)
        retryableDeviceAdd = add
        pendingDeviceAdd = null
        deviceAddCompletionInProgress = false
        deviceAddTimeoutPending = null
        error = message
    }

    // Marks only the matching account as having a device add pending, using the request and
    // binding ids. This is a local update until the next refreshAccounts replaces the list.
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

    // Runs once per entry into the screen. The profile is fetched only when no email came with the
    // passed-in profile. A failed fetch is only logged, leaving the email blank.
    LaunchedEffect(Unit) {
        refreshAccounts()
        if (accountRemovalEmail.isBlank()) {
            try {
                val response = api.getProfile()
                if (response.isSuccessful) accountRemovalEmail = response.body()?.email?.trim().orEmpty()
            } catch (throwable: Exception) {
                Log.w("VeriFroWhatsAppVerify", "REMOVAL_EMAIL_REFRESH_FAILED", throwable)
            }
        }
    }

    // Polls the pending device-add request until it finishes, fails or is replaced.
    LaunchedEffect(pendingDeviceAdd?.requestId) {
        // The effect is keyed on the request id, so a new pending add restarts polling and
        // clearing it (null id) starts nothing.
        val pending = pendingDeviceAdd ?: return@LaunchedEffect
        // The loop continues only while the same request is still pending. Any branch that clears
        // or replaces pendingDeviceAdd ends polling on the next check, even without an explicit
        // return.
        while (pendingDeviceAdd?.requestId == pending.requestId) {
            try {
                val response = api.getWhatsAppDeviceAddStatus(pending.requestId)
                // A not-found or expired request cannot be resumed, so it is dropped entirely. Any
                // other error code keeps the request as retryable instead.
                if (!response.isSuccessful) {
                    val code = apiErrorCode(response.errorBody()?.string())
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
                Log.i("VeriFroWhatsAppVerify", "DEVICE_ADD_STATUS requestId=${pending.requestId} status=$status")
                when (status) {
                    "OBSERVED" -> {
                        // Guards against starting a second completion for the same request while
                        // one is still running. If the flag is already set, this pass falls
                        // through to the delay and polls again.
                        if (!deviceAddCompletionInProgress) {
                            deviceAddCompletionInProgress = true
                            try {
                                Log.i("VeriFroWhatsAppVerify", "DEVICE_ADD_OBSERVED requestId=${pending.requestId}")
                                WhatsAppVerificationMessage.showVerificationProgress(context, pending.phone)
                                // Caps the crypto and completion call at 20 seconds. A null result
                                // means the timeout hit, not a server answer.
                                val complete = withTimeoutOrNull(20_000L) {
                                    crypto.completeResponse(pending, api)
                                }
                                if (complete == null) {
                                    // The server-side request is cancelled after a timeout before
                                    // local state is cleared. A failure to cancel is ignored.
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
                                    // Setting this opens the non-dismissable waiting dialog. Its
                                    // only button moves the request into the retryable state.
                                    deviceAddTimeoutPending = pending
                                    WhatsAppVerificationMessage.showResultNotification(
                                        context,
                                        false,
                                        "אימות WhatsApp נכשל. חזור ל־VeriFro כדי לנסות שנית"
                                    )
                                } else {
                                    val completed = complete.body()
                                    // Success requires all four conditions: HTTP success, a body,
                                    // ok = true, and status EMAIL_CONFIRMATION_PENDING. Anything
                                    // else is treated as a failure and classified by error code.
                                    if (complete.isSuccessful && completed != null && completed.ok && completed.status == "EMAIL_CONFIRMATION_PENDING") {
                                        Log.i("VeriFroWhatsAppVerify", "DEVICE_ADD_COMPLETE_OK requestId=${pending.requestId}")
                                        clearPendingWhatsAppDeviceAdd(context)
                                        retryableDeviceAdd = null
                                        pendingDeviceAdd = null
                                        error = null
                                        showPendingDeviceAddition(
                                            accountId = pending.accountId,
                                            bindingId = completed.bindingId,
                                            requestId = pending.requestId
                                        )
                                        val message = "חשבון ה־WhatsApp שמספרו ${pending.phone} קושר למכשיר זה"
                                        successTitle = "האימות הצליח"
                                        successMessage = message
                                        WhatsAppVerificationMessage.showResultNotification(context, true, message)
                                        refreshAccounts(false, pending.accountId)
                                    } else {
                                        val code = apiErrorCode(complete.errorBody()?.string())
                                        // These codes end the request for good and send the user
                                        // back to the menu once the error is dismissed. Every
                                        // other code keeps the request retryable.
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
                            } catch (e: Exception) {
                                Log.e("VeriFroWhatsAppVerify", "DEVICE_ADD_CRYPTO_OR_COMPLETE_EXCEPTION requestId=${pending.requestId}", e)
                                pauseDeviceAddForRetry(pending, "אימות המכשיר לחשבון הוואטסאפ לא הצליח. נסה שוב")
                            } finally {
                                // Runs on every exit path, so a later request can start its own
                                // completion even after an exception.
                                deviceAddCompletionInProgress = false
                            }
                            return@LaunchedEffect
                        }
                    }
                    "COMPLETED" -> {
                        clearPendingWhatsAppDeviceAdd(context)
                        retryableDeviceAdd = null
                        pendingDeviceAdd = null
                        refreshAccounts()
                        return@LaunchedEffect
                    }
                    "EMAIL_FAILED", "EXPIRED", "CANCELLED" -> {
                        val failureReason = statusBody?.failureReason
                        val observedAt = statusBody?.observedAt
                        // A failure counts as observed when the server recorded an observedAt
                        // time, or when the reason is a phone or LID mismatch. Mismatches imply
                        // WhatsApp saw a message.
                        val wasObserved = !observedAt.isNullOrBlank() ||
                            failureReason == "WHATSAPP_OBSERVED_PHONE_MISMATCH" ||
                            failureReason == "WHATSAPP_OBSERVED_LID_MISMATCH"
                        clearPendingWhatsAppDeviceAdd(context)
                        retryableDeviceAdd = null
                        pendingDeviceAdd = null
                        // If nothing was ever observed, the request ends silently: no notification
                        // and no dialog.
                        if (!wasObserved) {
                            Log.i("VeriFroWhatsAppVerify", "DEVICE_ADD_CANCELLED_WITHOUT_SEND requestId=${pending.requestId} reason=$failureReason")
                            return@LaunchedEffect
                        }
                        Log.i("VeriFroWhatsAppVerify", "DEVICE_ADD_FAILURE_OBSERVED requestId=${pending.requestId} reason=$failureReason")
                        WhatsAppVerificationMessage.showVerificationProgress(context, pending.phone)
                        // The progress notification is shown first, then replaced by the failure
                        // result after 900 ms.
                        delay(900L)
                        deviceAddTimeoutPending = pending
                        WhatsAppVerificationMessage.showResultNotification(
                            context,
                            false,
                            "אימות WhatsApp נכשל. חזור ל־VeriFro כדי לנסות שנית"
                        )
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
                        refreshAccounts(false, pending.accountId)
                        return@LaunchedEffect
                    }
                }
            } catch (e: Exception) {
                Log.e("VeriFroWhatsAppVerify", "DEVICE_ADD_STATUS_EXCEPTION requestId=${pending.requestId}", e)
            }
            // Poll interval is 1.5 seconds between status checks.
            delay(1500L)
        }
    }

    // An account can take this device only if this device is not already bound to it, it is not
    // the account of the current pending add, and it is not pending removal.
    val deviceAddCandidates = accounts.filter { account ->
        !account.devices.any { it.isCurrentDevice } &&
            pendingDeviceAdd?.accountId != account.accountId &&
            !account.accountRemovalPending
    }

    ProfileAreaScaffold(
        "חשבונות וואטס אפ משוייכים למכשיר",
        profile,
        false,
        onBack,
        null,
        onExitClick,
        contentPadding = PaddingValues(0.dp)
    ) {
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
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
                        error = "חסרה כתובת דוא\"ל לאימות הפעולה"
                    } else {
                        addCandidate = account
                        showDeviceAddSelection = true
                    }
                },
                onRequestDeviceRemoval = { account, device -> removeCandidate = account to device },
                onHelp = { account, help -> pendingEmailHelp = WhatsAppPendingEmailHelp(account, help) }
            )
        }
    }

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
                        // Choosing an account closes the selection and opens the confirmation
                        // dialog for that account.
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
            AlertDialog(
                onDismissRequest = { addingAccountId = null; addCandidate = null },
                text = { Text("ניתן לשייך מכשיר רק ל־${selectedAccount.phone.toDisplayPhone()}.") },
                confirmButton = {
                    TextButton(onClick = { addingAccountId = selectedAccount.accountId }) { Text("אישור") }
                },
                dismissButton = {}
            )
        }
    }

    deviceAddTimeoutPending?.let { pending ->
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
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
            AlertDialog(
                onDismissRequest = { if (!removing) removeCandidate = null },
                title = { Text("הסרת מכשיר") },
                text = { Text("הפעולה תידרש אישור בדוא\"ל.") },
                confirmButton = {
                    TextButton(onClick = {
                        if (accountRemovalEmail.isNullOrBlank()) {
                            error = "חסרה כתובת דוא\"ל לאימות הפעולה"
                            removeCandidate = null
                        } else {
                            removing = true
                            // Only the first 8 characters of the binding id are logged.
                            Log.i("VeriFroWhatsAppVerify", "DEVICE_REMOVAL_INITIATED bindingId=${device.bindingId.take(8)}")
                            scope.launch {
                                runCatching {
                                    api.requestWhatsAppDeviceRemoval(WhatsAppPendingRequestRequest(account.accountId, device.bindingId))
                                }
                                    .onSuccess { response ->
                                        if (response.isSuccessful) {
                                            Log.i("VeriFroWhatsAppVerify", "DEVICE_REMOVAL_CONFIRMATION_PENDING requestId=${response.body()?.requestId} bindingId=${device.bindingId.take(8)}")
                                            // The dialog closes only on an HTTP success. On an
                                            // error response or exception it stays open with
                                            // nothing but a log entry.
                                            removeCandidate = null
                                            successTitle = "בקשת הסרה נשלחה לדוא\"ל"
                                            successMessage = "בקשת הסרת מכשיר הוואטסאפ של ${device.deviceName} תאושר לאחר לחיצה על כפתור האישור שנשלח אליך בדוא\"ל ${device.email.removeEmailControlChars()} והמתנה לאישור ממרכז ניהול חתימה דיגיטלית."
                                        } else {
                                            Log.w(
                                                "VeriFroWhatsAppVerify",
                                                "DEVICE_REMOVAL_CONFIRM_FAILED bindingId=${device.bindingId.take(8)} code=${apiErrorCode(response.errorBody()?.string())} httpCode=${response.code()}"
                                            )
                                        }
                                    }
                                    .onFailure { throwable ->
                                        Log.e("VeriFroWhatsAppVerify", "DEVICE_REMOVAL_CONFIRM_FAILED bindingId=${device.bindingId.take(8)}", throwable)
                                    }
                                // Reset after both success and failure, which re-enables
                                // dismissing the dialog.
                                removing = false
                            }
                        }
                    }) { Text("אישור") }
                },
                dismissButton = {}
            )
        }
    }

    pendingEmailHelp?.let { help ->
        WhatsAppMessageDialog(
            title = help.title,
            message = help.message,
            confirmText = "אישור",
            onDismiss = { pendingEmailHelp = null }
        )
    }

    error?.let { message ->
        WhatsAppMessageDialog(
            title = "הפעולה לא הושלמה",
            message = message,
            confirmText = "אישור",
            onDismiss = {
                error = null
                if (returnToMenuAfterVerificationError) {
                    returnToMenuAfterVerificationError = false
                    onBack()
                }
            }
        )
    }
    successMessage?.let { message ->
        WhatsAppMessageDialog(
            title = successTitle,
            message = message,
            confirmText = "אישור",
            onDismiss = { successMessage = null }
        )
    }
}
