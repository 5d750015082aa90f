package com.solrodor.deepfakeapp.deviceaddition

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.solrodor.deepfakeapp.RestoreReenrollmentManager
import com.solrodor.deepfakeapp.network.DeviceReplacementReasonOptionDto
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class DeviceAdditionViewModel(application: Application) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(DeviceAdditionUiState())

    private val appContext: Context = application.applicationContext

    fun selectOldDeviceAvailability(available: Boolean) {
        val reasons: List<DeviceReplacementReasonOptionDto> =
            if (available) _uiState.value.availableReplacementReasons else _uiState.value.unavailableReplacementReasons
        // Keep the previously chosen reason only if it is still offered for the new availability choice.
        val selectedReason = _uiState.value.replacementReason?.takeIf { code ->
            reasons.any { it.code.equals(code, ignoreCase = true) }
        }
        _uiState.update { current ->
            current.copy(
                oldDeviceAvailable = available,
                replacementReason = selectedReason,
                replacementReasonDetails = if (selectedReason == "OTHER") current.replacementReasonDetails else "",
                replacementStep = DeviceReplacementStep.REPLACEMENT_REASON,
                replacementMessage = if (available) {
                    "בחרת להחליף טלפון כשהטלפון הישן זמין. תישלח אליו התראה לאישור, ולאחר מכן יאומת בטלפון החדש אותו מספר טלפון."
                } else {
                    "בחרת להחליף טלפון ללא גישה לטלפון הישן. יידרשו אימות מספר הטלפון, חתימה מהמכשיר החדש והמתנת אבטחה של 24 שעות."
                },
                message = if (available) {
                    "הטלפון הישן ישמש לאישור ההחלפה. בחר כעת את סיבת ההחלפה."
                } else {
                    "נבחר מסלול ללא הטלפון הישן. בחר כעת את סיבת ההחלפה."
                },
                error = null,
            )
        }
    }

    fun selectReplacementReason(reasonCode: String) {
        // Trimmed and upper-cased with a fixed locale so that codes such as "other" compare the
        // same on every device language.
        val normalizedCode = reasonCode.trim().uppercase(Locale.US)
        val oldDeviceAvailable = _uiState.value.oldDeviceAvailable
        // A reason is only meaningful once the availability choice is made, since that choice
        // picks which list of reasons applies.
        if (oldDeviceAvailable == null) {
            updateError("יש לציין תחילה אם המכשיר הישן זמין.")
            return
        }
        val options = if (oldDeviceAvailable) {
            _uiState.value.availableReplacementReasons
        } else {
            _uiState.value.unavailableReplacementReasons
        }
        // Codes match ignoring case against the offered options, but the stored value is the
        // upper-cased form, so later checks against "OTHER" can use plain equality.
        if (options.none { it.code.equals(normalizedCode, ignoreCase = true) }) {
            updateError("סיבת ההחלפה אינה מתאימה לבחירה שבוצעה.")
            return
        }
        _uiState.update { current ->
            current.copy(
                replacementReason = normalizedCode,
                replacementReasonDetails = if (normalizedCode == "OTHER") current.replacementReasonDetails else "",
                error = null,
            )
        }
    }

    fun continueReplacementReasonSelection(reasonDetails: String = "") {
        val reasonCode = _uiState.value.replacementReason.orEmpty().trim()
        val details = reasonDetails.trim()
        when {
            reasonCode.isBlank() -> {
                updateError("יש לבחור את סיבת החלפת המכשיר.")
                return
            }
            // The "OTHER" reason needs a non-blank explanation; for other reasons blank details
            // are accepted.
            reasonCode == "OTHER" && details.isBlank() -> {
                updateError("יש לפרט את סיבת ההחלפה.")
                return
            }
            // Details longer than 500 characters after trimming are rejected, even when the reason
            // is not "OTHER".
            details.length > 500 -> {
                updateError("פירוט סיבת ההחלפה יכול להכיל עד 500 תווים.")
                return
            }
        }
        // The trimmed details overwrite any stored value, so the state holds exactly what passed
        // the checks above.
        _uiState.update {
            it.copy(
                replacementStep = DeviceReplacementStep.NEW_DEVICE_DETAILS,
                replacementReasonDetails = details,
                message = "הזן שם למכשיר החדש.",
                error = null,
            )
        }
    }

    fun backInReplacementSetup() {
        val current = _uiState.value
        val reenrollmentWorkflow = isReenrollmentWorkflow(current)
        // A locked re-enrollment, or a re-enrollment whose request is already sent, must not be
        // left partway; this check runs before the workflow test so the error shows even outside
        // the replacement flow.
        if (
            RestoreReenrollmentManager.isDeviceReenrollmentLocked(appContext) ||
            (reenrollmentWorkflow && !current.requestId.isNullOrBlank())
        ) {
            updateError("לא ניתן לצאת מתהליך ההפעלה מחדש. יש להשלים את אימות המייל והחתימה הקריפטוגרפית.")
            return
        }
        if (!isReplacementWorkflow(current) && !reenrollmentWorkflow) return
        // A request already sent to the server cannot be stepped back from.
        if (!current.requestId.isNullOrBlank()) return
        val nextStep = when {
            // Re-enrollment has only the source-device steps, so stepping back from them leaves
            // the flow and any other step stays where it is.
            reenrollmentWorkflow -> when (current.replacementStep) {
                DeviceReplacementStep.SELECT_SOURCE_DEVICE,
                DeviceReplacementStep.LOADING_ACTIVE_DEVICES -> DeviceReplacementStep.NONE
                else -> current.replacementStep
            }
            else -> when (current.replacementStep) {
                // Ordinary replacement walks back one step at a time: details to reason, reason to
                // availability, availability to source device, and source device out of the flow.
                DeviceReplacementStep.SELECT_SOURCE_DEVICE,
                DeviceReplacementStep.LOADING_ACTIVE_DEVICES -> DeviceReplacementStep.NONE
                DeviceReplacementStep.OLD_DEVICE_AVAILABILITY -> DeviceReplacementStep.SELECT_SOURCE_DEVICE
                DeviceReplacementStep.REPLACEMENT_REASON -> DeviceReplacementStep.OLD_DEVICE_AVAILABILITY
                DeviceReplacementStep.NEW_DEVICE_DETAILS -> DeviceReplacementStep.REPLACEMENT_REASON
                else -> current.replacementStep
            }
        }
        // Leaving the flow builds a fresh state and keeps only the entry context, so choices made
        // during replacement do not carry into the next attempt.
        if (nextStep == DeviceReplacementStep.NONE) {
            _uiState.update {
                DeviceAdditionUiState(
                    entryContext = it.entryContext,
                    stage = DeviceAdditionStage.ACTION_SELECTION,
                    message = it.entryContext?.message,
                )
            }
            return
        }
        _uiState.update {
            it.copy(
                stage = DeviceAdditionStage.DETAILS,
                replacementStep = nextStep,
                message = if (reenrollmentWorkflow) {
                    "בחר את הטלפון הקיים שאיפסת או התקנת בו מחדש את וריפרו"
                } else {
                    replacementStepMessage(nextStep)
                },
                error = null,
            )
        }
    }

}
