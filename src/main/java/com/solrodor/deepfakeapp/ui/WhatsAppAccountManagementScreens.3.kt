package com.solrodor.deepfakeapp.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.WhatsAppVerificationMessage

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
 * Writers exist only for the flags the screen toggles; the other states here are read only.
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
    // Pauses the persisted enrollment before the in-memory state is rewritten, so the stored
    // record and the screen state both end up paused together.
    pausePendingWhatsAppEnrollment(context)
    // The same enrollment goes into both the saved and the backup state, so a retry can start from
    // either one.
    writeSavedEnrollment(savedEnrollment, enrollment)
    // Clearing the candidate, phone and verified flag ends the attempt in progress; only the saved
    // and backup copies keep it.
    writeCandidateEnrollment(candidateEnrollment, null)
    writePhoneText(phone, null)
    writeVerifiedFlag(verified, false)
    writeBackupEnrollment(backupEnrollment, enrollment)
    // Status text is cleared even when errorMessage is given; that parameter is never read here.
    writeStatusText(statusText, null)
    // The false argument marks this as a failed result; the Hebrew text tells the user to return
    // to VeriFro and try again.
    WhatsAppVerificationMessage.showResultNotification(
        context,
        false,
        "אימות WhatsApp נכשל. חזור ל־VeriFro כדי לנסות שנית",
    )
}
