package com.solrodor.deepfakeapp.deviceaddition

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.solrodor.deepfakeapp.RestoreReenrollmentManager
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class DeviceAdditionViewModel(application: Application) : AndroidViewModel(application) {
    private var finalizationJob: Job? = null
    private var pollingJob: Job? = null
    private val appContext: Context = application.applicationContext

    private val _uiState = MutableStateFlow(DeviceAdditionUiState())
    fun selectAction(actionCode: String) {
        // Input is trimmed and upper-cased with Locale.US so comparisons don't depend on the
        // device locale; for example " add_additional_device " becomes "ADD_ADDITIONAL_DEVICE".
        val normalizedAction = actionCode.trim().uppercase(Locale.US)
        val currentState = _uiState.value
        // While a device re-enrollment is pending, only the re-enrollment route may be chosen.
        val lockedReenrollmentWorkflow = RestoreReenrollmentManager.isDeviceReenrollmentLocked(appContext) ||
            (isReenrollmentWorkflow(currentState) && !currentState.requestId.isNullOrBlank())

        // Either lock source counts: the manager's persisted flag, or in-memory state already on
        // the re-enrollment route with a non-blank requestId. Any other action is refused with an
        // error and the state is otherwise left unchanged.
        if (lockedReenrollmentWorkflow && normalizedAction != "REENROLL_EXISTING_DEVICE") {
            updateError("לא ניתן לעבור למסלול אחר כל עוד ההפעלה מחדש של המכשיר לא הושלמה.")
            return
        }

        // A stored pending requestId resumes that request instead of loading devices again. If the
        // lock came only from in-memory state and nothing is stored, control falls through to a
        // fresh re-enrollment load.
        if (lockedReenrollmentWorkflow && normalizedAction == "REENROLL_EXISTING_DEVICE") {
            val storedRequestId = RestoreReenrollmentManager.pendingDeviceReenrollmentRequestId(appContext)
            if (!storedRequestId.isNullOrBlank()) {
                resumeLockedReenrollment()
                return
            }
        }

        when (normalizedAction) {
            "REENROLL_EXISTING_DEVICE" -> {
                loadReplacementDevices(selectedAction = "REENROLL_EXISTING_DEVICE")
                return
            }

            "REPLACE_EXISTING_DEVICE" -> {
                loadReplacementDevices()
                return
            }

            "ADD_ADDITIONAL_DEVICE" -> {
                // Both jobs are cancelled before the reset, so an earlier approval poll or
                // finalization can't write into the addition route afterwards.
                pollingJob?.cancel()
                finalizationJob?.cancel()
                // Every exchange, verification and finalization field is cleared, so nothing from
                // an earlier replacement or re-enrollment attempt carries into the addition flow.
                _uiState.update {
                    it.copy(
                        stage = DeviceAdditionStage.DETAILS,
                        selectedAction = normalizedAction,
                        activeRouteAction = "ADDITION",
                        oldDeviceAvailableForAddition = true,
                        replacementStep = DeviceReplacementStep.NONE,
                        pendingOldDeviceApprovals = emptyList(),
                        oldDeviceResponses = emptyList(),
                        oldDeviceApprovalResults = emptyList(),
                        additionalDeviceAuthorizationResult = null,
                        exchangePublicKey = null,
                        requestId = null,
                        exchangeAttemptId = null,
                        exchangeStatusMessage = "",
                        approvingDevices = emptyList(),
                        selectedApprovingDeviceId = null,
                        isSubmitting = false,
                        isPollingApproval = false,
                        exchangeExpiresAtText = null,
                        oldDeviceFallbackMessage = "בחרת להוסיף טלפון נוסף. הטלפון הקיים יישאר פעיל, והטלפון החדש יתווסף לחשבון לאחר אישור מטלפון מהימן.",
                        exchangePasswordTtlSeconds = null,
                        encryptedPassword = null,
                        publicKeyFingerprint = null,
                        verificationDueAtText = null,
                        verificationCompleted = false,
                        verificationStatusMessage = null,
                        verificationPhoneNumber = null,
                        verificationRequestId = null,
                        verificationAssignedIsraeliPhone = false,
                        isFinalizing = false,
                        finalizationCompleted = false,
                        statusOutcome = null,
                        timeoutAtUtcMillis = 0L,
                        pairingHintMessage = "הזן כינוי ייחודי ומספר טלפון ראשי לטלפון החדש",
                        errorMessage = null,
                        unsupportedActionMessage = null
                    )
                }
                return
            }

            else -> {
                // The label comes from entryContext actions, matched case-insensitively. When
                // there is no context, no match or a blank label, the normalized code is shown
                // instead.
                val selectedLabel = _uiState.value.entryContext
                    ?.actions
                    ?.firstOrNull { it.code.equals(normalizedAction, ignoreCase = true) }
                    ?.label
                    .orEmpty()
                // Unknown actions still record selectedAction but leave stage unchanged; only the
                // dismissible message is set.
                _uiState.update {
                    it.copy(
                        selectedAction = normalizedAction,
                        unsupportedActionMessage = "המסלול \"${selectedLabel.ifBlank { normalizedAction }}\" אינו זמין."
                    )
                }
            }
        }
    }

    fun dismissUnsupportedActionMessage() {
        _uiState.update {
            it.copy(
                unsupportedActionMessage = null
            )
        }
    }

    fun selectAdditionalExistingDeviceAvailability(available: Boolean) {
        if (available) {
            _uiState.update {
                it.copy(
                    oldDeviceAvailableForAddition = true,
                    pairingHintMessage = "הטלפון הקיים ישמש לאישור מאובטח של הוספת הטלפון החדש.",
                    errorMessage = null
                )
            }
        } else {
            _uiState.update {
                it.copy(
                    oldDeviceAvailableForAddition = false,
                    oldDeviceFallbackMessage = "לא ניתן להוסיף טלפון נוסף ללא אישור מטלפון וריפרו פעיל ומהימן. נעבור למסלול החלפת טלפון כאשר הטלפון הקודם אינו זמין",
                    pairingHintMessage = "בחר את הטלפון הקיים שאותו ברצונך להחליף.",
                    errorMessage = null
                )
            }
            // With no usable old phone, the addition route can't be approved, so the flow moves to
            // the replacement route with the old device preset as unavailable.
            loadReplacementDevices(
                presetOldDeviceAvailable = false,
                selectedAction = "REPLACE_EXISTING_DEVICE"
            )
        }
    }
    fun selectApprovingDevice(deviceIdentifier: String) {
        val normalizedSelection = deviceIdentifier.trim()
        // Either identifier form is accepted, trimmed on both sides. The database id is always
        // stored, whichever id matched.
        val selectedDevice = _uiState.value.approvingDevices.firstOrNull { device ->
            device.database_id.trim() == normalizedSelection || device.device_id.trim() == normalizedSelection
        }

        // A selection not in the current approvingDevices list is rejected, so the stored id
        // always refers to a device offered for approval.
        if (selectedDevice == null) {
            updateError("הטלפון שנבחר אינו זמין לאישור הפעולה.")
            return
        }

        _uiState.update {
            it.copy(
                selectedApprovingDeviceId = selectedDevice.database_id,
                pairingHintMessage = "הטלפון \"${selectedDevice.description}\" נבחר לאישור הוספת הטלפון החדש.",
                errorMessage = null
            )
        }
    }

    fun continueAdditionalDeviceAfterApproverSelection() {
        val currentState = _uiState.value
        // Submission needs an approver. It reuses the description and phone number already held in
        // state rather than taking new input.
        if (currentState.selectedApprovingDeviceId.isNullOrBlank()) {
            updateError("יש לבחור טלפון פעיל שיאשר את הוספת הטלפון החדש.")
            return
        }
        submitAdditionalDevice(currentState.deviceDescription, currentState.phoneNumber)
    }

    fun switchToAdditionalDeviceRoute() {
        // A null availability is passed, so the old-device availability setting isn't forced on
        // this route change.
        changeActiveRoute(
            targetAction = "ADD_ADDITIONAL_DEVICE",
            targetOldDeviceAvailable = null
        )
    }

    fun switchToReplacementRoute(oldDeviceAvailable: Boolean) {
        changeActiveRoute(
            targetAction = "REPLACE_EXISTING_DEVICE",
            targetOldDeviceAvailable = oldDeviceAvailable
        )
    }

}
