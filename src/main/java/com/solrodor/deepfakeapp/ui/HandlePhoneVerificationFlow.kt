/*
 * Decides the result of an open phone verification dialog from the latest binding flow state,
 * writing a true/false result and a message into shared Compose state. It stays silent until this
 * dialog's request shows activity compared with the baseline request id, then latches that it has
 * observed the flow. An error message, or a status known to the code, settles the result. Any
 * other status leaves the result null, so a later call can still decide.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.profile.PhoneBindingFlowUiState
import java.util.Locale

internal suspend fun handlePhoneVerificationFlow(
    phoneBindingFlow: PhoneBindingFlowUiState,
    currentFlowIsCallDetectedAdd: Boolean,
    phoneVerificationDialogVisible: MutableState<Boolean>,
    phoneVerificationResult: MutableState<Boolean?>,
    verificationBaselineRequestId: MutableState<String?>,
    phoneVerificationFlowObserved: MutableState<Boolean>,
    phoneVerificationResultMessage: MutableState<String?>,
) {
        // Once a result is set, later flow updates change nothing until the caller clears it.
        if (!phoneVerificationDialogVisible.value || phoneVerificationResult.value != null) {
            return
        }

        // A null status becomes empty and matches no branch; " completed " becomes "COMPLETED".
        val normalizedStatus = phoneBindingFlow.status?.trim()?.uppercase(Locale.US).orEmpty()
        // A request id equal to the baseline counts as stale state from before this dialog opened.
        val requestIdChanged = !phoneBindingFlow.requestId.isNullOrBlank() &&
            phoneBindingFlow.requestId != verificationBaselineRequestId.value
        val flowSignalsProgress = requestIdChanged ||
            phoneBindingFlow.isBusy ||
            !phoneBindingFlow.errorMessage.isNullOrBlank()
        // This stops the code from settling on an old status before the new request shows any sign
        // of activity.
        if (!phoneVerificationFlowObserved.value && !flowSignalsProgress) {
            return
        }

        // Once this is latched, later calls skip the progress check even after isBusy turns false.
        if (!phoneVerificationFlowObserved.value && flowSignalsProgress) {
            phoneVerificationFlowObserved.value = true
        }

        when {
            // This branch comes first, so an error message outranks any status.
            !phoneBindingFlow.errorMessage.isNullOrBlank() -> {
                phoneVerificationResult.value = false
                phoneVerificationResultMessage.value = phoneBindingFlow.errorMessage
                    ?.takeIf(String::isNotBlank)
                    ?: "לא הצלחנו לאמת את מספר הטלפון. ייתכן שהמספר שהוזן אינו נכון, שטלפון היעד אינו זמין לאימות או שקיימת תקלה בשליחת שיחת האימות.\nאנא בדוק את המספר ונסה שוב"
            }

            normalizedStatus == "TRANSFER_REQUIRED" -> {
                phoneVerificationResult.value = true
                phoneVerificationResultMessage.value = phoneBindingFlow.message
                    ?.takeIf(String::isNotBlank)
                    ?: "מספר הטלפון אומת. כדי להעביר אותו למכשיר זה נדרש אישור מהטלפון הקודם"
            }

            normalizedStatus in setOf("FAILED", "EXPIRED", "CANCELLED") -> {
                phoneVerificationResult.value = false
                phoneVerificationResultMessage.value = "לא הצלחנו לאמת את מספר הטלפון. ייתכן שהמספר שהוזן אינו נכון, שטלפון היעד אינו זמין לאימות או שקיימת תקלה בשליחת שיחת האימות.\nאנא בדוק את המספר ונסה שוב"
            }

            normalizedStatus in setOf(
                "EMAIL_CONFIRMATION_PENDING",
                "FINAL_DEVICE_CONFIRMATION_PENDING",
                "COMPLETED",
            ) -> {
                phoneVerificationResult.value = true
                // Only the call-detected add flow that is waiting for final device confirmation
                // gets the message asking for approval.
                phoneVerificationResultMessage.value = if (
                    currentFlowIsCallDetectedAdd &&
                    normalizedStatus == "FINAL_DEVICE_CONFIRMATION_PENDING"
                ) {
                    "המספר אומת בהצלחה. נדרש אישור להוספתו לטלפון זה"
                } else {
                    "מספר הטלפון אומת בהצלחה"
                }
            }
        }
}
