package com.solrodor.deepfakeapp.ui

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.WhatsAppVerificationMessage
import com.solrodor.deepfakeapp.network.ApiService
import com.solrodor.deepfakeapp.network.WhatsAppAccountDeviceDto
import com.solrodor.deepfakeapp.network.WhatsAppAccountDto

fun readAccounts(state: MutableState<List<WhatsAppAccountDto>>): List<WhatsAppAccountDto> = state.value

fun readRefreshing(state: MutableState<Boolean>): Boolean = state.value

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

private suspend fun refreshAccounts(
    api: ApiService,
    refreshingState: MutableState<Boolean>,
    accountsState: MutableState<List<WhatsAppAccountDto>>,
    statusState: MutableState<String?>,
    showErrors: Boolean = true,
    pendingDeviceAccountId: String? = null
) {
    // Set before the try so the finally always clears it, even when the request throws.
    setRefreshing(refreshingState, true)
    try {
        val refreshed = api.getWhatsAppAccounts()
        if (refreshed.isSuccessful) {
            val responseAccounts = refreshed.body()?.accounts.orEmpty()
            // With no pending account id, the server list replaces the local list unchanged.
            val mergedAccounts = if (pendingDeviceAccountId.isNullOrBlank()) {
                responseAccounts
            } else {
                // Keep the locally shown pending device when the server list doesn't include it yet.
                val currentPendingDevice = readAccounts(accountsState)
                    .firstOrNull { it.accountId == pendingDeviceAccountId }
                    ?.devices
                    ?.firstOrNull { it.verificationStatus == "PENDING_EMAIL" && it.isCurrentDevice }
                if (currentPendingDevice == null) {
                    responseAccounts
                } else {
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
            // With showErrors off, a failed refresh keeps the existing status message and only
            // logs, so the message from the step that just succeeded is not overwritten.
            if (showErrors) {
                setStatusMessage(statusState, null)
            }
        } else if (showErrors) {
            // The error body can only be read once; it is read here just to derive the error code
            // for the message.
            val refreshError = refreshed.errorBody()?.string()
            setStatusMessage(statusState, whatsappEnrollmentErrorMessage(apiErrorCode(refreshError)))
        } else {
            Log.w("VeriFroWhatsAppVerify", "DEVICE_LIST_REFRESH_FAILED_AFTER_SUCCESS code=${refreshed.code()}")
        }
    } catch (e: Exception) {
        if (showErrors) {
            setStatusMessage(statusState, "לא ניתן לטעון כרגע את המכשירים לחשבונות הוואטסאפ")
        } else {
            Log.w("VeriFroWhatsAppVerify", "DEVICE_LIST_REFRESH_EXCEPTION_AFTER_SUCCESS", e)
        }
    } finally {
        setRefreshing(refreshingState, false)
    }
}

private fun showPendingDeviceAddition(
    accountsState: MutableState<List<WhatsAppAccountDto>>,
    accountId: String?,
    bindingId: String?,
    hint: String?
) {
    // Takes the first current device from any account, so the placeholder reuses that device's id,
    // nickname and model when one is known.
    val currentDevice = readAccounts(accountsState)
        .asSequence()
        .flatMap { account -> account.devices.asSequence() }
        .firstOrNull { it.isCurrentDevice }
    // A blank or whitespace binding id counts as missing. The fallback id is built from the hint,
    // so a hint of "a@b" gives "pending-a@b", and a null hint gives "pending-null".
    val resolvedBindingId = bindingId?.trim()?.takeIf { it.isNotBlank() }
        ?: "pending-$hint"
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
    // Same duplicate rule as the refresh merge: only the matching account gains the placeholder,
    // and only when it has neither this binding nor a pending current device. A null accountId
    // matches no account, so nothing is added.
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
    // The stored pending add is paused before the UI state moves it into retry, clearing the
    // pending add and the sent-code flag so the code entry step is no longer shown.
    pausePendingWhatsAppDeviceAdd(context)
    setRetryAdd(retryAddState, pending)
    setPendingAdd(pendingAddState, null)
    setCodeSent(codeSentState, false)
    // The same add is kept as the last add as well as the retry add, so both stay available after
    // the pending slot is cleared.
    setLastAdd(lastAddState, pending)
    setStatusMessage(statusState, null)
    // The notification is shown as a failure and asks the user to return to the app to try again.
    WhatsAppVerificationMessage.showResultNotification(
        context,
        false,
        "אימות WhatsApp נכשל. חזור ל־VeriFro כדי לנסות שנית",
    )
}
