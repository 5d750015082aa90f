package com.solrodor.deepfakeapp.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.solrodor.deepfakeapp.network.PhoneBindingPendingRequestDto
import com.solrodor.deepfakeapp.network.PhoneLogDetailDto
import com.solrodor.deepfakeapp.network.PhoneLogDeviceDto
import com.solrodor.deepfakeapp.network.PhoneLogEventDto
import com.solrodor.deepfakeapp.network.PhoneLogPhoneDto

class ProfileViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Maps a server event to the UI model, trimming text fields and turning blank optionals into
     * null so the UI can test presence with a single null check. Nested devices, phones and
     * details go through the matching overloads.
     */
    private fun toPhoneLogUiModel(dto: PhoneLogEventDto): PhoneLogEventUiModel {
        val occurredAt = dto.occurred_at?.trim()?.ifBlank { null }
        val startedAt = dto.started_at?.trim()?.ifBlank { null }
        val completedAt = dto.completed_at?.trim()?.ifBlank { null }
        // Summary falls back from description to summary to the event type label; the last step is
        // trimmed but not blank-checked, so all three blank yields an empty string. The same value
        // is also passed as requestCreatedAtText.
        val descriptionAtRequest = dto.description?.trim()?.ifBlank { null }
            ?: dto.summary.trim().ifBlank { null }
            ?: dto.event_type_label.trim()
        val currentDescription = dto.device_name?.trim()?.ifBlank { null }
        val targetDeviceLabel = dto.device_id?.trim()?.ifBlank { null }
        val normalizedPrimaryPhone = dto.primary_phone_number
            ?.let(::normalizePhoneForServer)
            ?.takeIf { it.isNotBlank() }
        // Blank numbers after normalization are dropped, the primary number is removed so it is
        // not listed twice, and duplicates collapse keeping first-seen order. A null list on the
        // DTO stays null rather than becoming empty.
        val normalizedRelatedPhones = dto.related_phone_numbers
            ?.mapNotNull { normalizePhoneForServer(it).takeIf(String::isNotBlank) }
            ?.filterNot { it == normalizedPrimaryPhone }
            ?.distinct()

        return PhoneLogEventUiModel(
            eventId = dto.event_id.trim(),
            eventType = dto.event_type.trim(),
            eventTypeLabel = dto.event_type_label.trim().ifBlank { dto.event_type.trim() },
            summary = descriptionAtRequest,
            currentDescription = currentDescription,
            targetDeviceLabel = targetDeviceLabel,
            primaryPhoneNumber = normalizedPrimaryPhone,
            relatedPhoneNumbers = normalizedRelatedPhones,
            historicalSnapshotComplete = dto.historical_snapshot_complete,
            occurredAt = occurredAt,
            occurredAtText = formatPhoneLogTimestamp(occurredAt),
            requestCreatedAtText = descriptionAtRequest,
            startedAt = startedAt,
            startedAtText = startedAt?.let(::formatPhoneLogTimestamp),
            completedAt = completedAt,
            completedAtText = completedAt?.let(::formatPhoneLogTimestamp),
            status = dto.status.trim().uppercase(java.util.Locale.US),
            statusLabel = dto.status_label.trim().ifBlank { dto.status.trim() },
            statusTone = dto.status_tone.trim().uppercase(java.util.Locale.US),
            isTerminal = dto.is_terminal,
            isSuccessful = dto.is_successful,
            devices = dto.devices.map(::toPhoneLogUiModel),
            phones = dto.phones.map(::toPhoneLogUiModel),
            details = dto.details.map(::toPhoneLogUiModel),
            source = dto.source.trim(),
        )
    }

    private fun toPhoneLogUiModel(dto: PhoneLogDeviceDto): PhoneLogDeviceUiModel {
        return PhoneLogDeviceUiModel(
            role = dto.role.trim(),
            roleLabel = dto.role_label.trim().ifBlank { dto.role.trim() },
            descriptionAtEvent = dto.description_at_event?.trim()?.ifBlank { null },
            currentDescription = dto.current_description?.trim()?.ifBlank { null },
            model = dto.model?.trim()?.ifBlank { null },
            status = dto.status?.trim()?.ifBlank { null }?.uppercase(java.util.Locale.US),
            statusLabel = dto.status_label.trim().ifBlank { dto.status.orEmpty().trim() },
            statusReason = dto.status_reason?.trim()?.ifBlank { null },
            phones = dto.phones.map(::toPhoneLogUiModel),
        )
    }

    private fun toPhoneLogUiModel(dto: PhoneLogPhoneDto): PhoneLogPhoneUiModel {
        // When normalization leaves nothing, the trimmed raw number is kept so a label still
        // shows; only a blank raw number falls back to the Hebrew "unknown number" placeholder.
        val normalizedNumber = normalizePhoneForServer(dto.number).ifBlank { dto.number.trim().ifBlank { "מספר לא ידוע" } }
        return PhoneLogPhoneUiModel(
            number = normalizedNumber,
            status = dto.status?.trim()?.ifBlank { null }?.uppercase(java.util.Locale.US),
            statusLabel = dto.status_label.trim().ifBlank { dto.status.orEmpty().trim() },
            bindingStatus = dto.binding_status?.trim()?.ifBlank { null }?.uppercase(java.util.Locale.US),
            bindingStatusLabel = dto.binding_status_label?.trim()?.ifBlank { null },
            statusReason = dto.status_reason?.trim()?.ifBlank { null },
            isVerified = dto.is_verified,
            isPrimary = dto.is_primary,
        )
    }

    private fun toPhoneLogUiModel(dto: PhoneLogDetailDto): PhoneLogDetailUiModel {
        val normalizedKey = dto.key.trim()
        // Both branches of this fallback yield the trimmed key, so a blank label always shows the
        // key and a blank label with a blank key stays blank.
        val label = dto.label.trim().ifBlank { normalizedKey.takeIf { it.isNotBlank() } ?: dto.key.trim() }
        val rawValue = dto.value.trim()
        return PhoneLogDetailUiModel(
            key = normalizedKey,
            label = label,
            value = rawValue,
            valueDirection = dto.value_direction.trim().uppercase(java.util.Locale.US).ifBlank { "RTL" },
        )
    }

    /**
     * Any value parseServerTimestampMillis maps to zero or below counts as unparsable, and the
     * trimmed raw text is shown instead, or the Hebrew placeholder when that is blank. Parsed
     * times always render in Asia/Jerusalem time, whatever the device zone.
     */
    private fun formatPhoneLogTimestamp(raw: String?): String {
        val millis = parseServerTimestampMillis(raw)
        if (millis <= 0L) return raw.orEmpty().trim().ifBlank { "מועד לא ידוע" }
        // SimpleDateFormat is not thread-safe, so a fresh formatter per call keeps concurrent
        // calls from sharing one. For example, a parsed instant of 2024-01-01T10:00Z renders as
        // "01/01/2024 12:00", since Jerusalem is UTC+2 in winter.
        val formatter = java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", java.util.Locale("he", "IL"))
        formatter.timeZone = java.util.TimeZone.getTimeZone("Asia/Jerusalem")
        return formatter.format(millis)
    }

    /**
     * Copies every field as is with no trimming or normalization; cleanup happens later in
     * fromPendingRequest.
     */
    private fun toUiModel(dto: PhoneBindingPendingRequestDto): PhoneBindingPendingUiModel {
        return PhoneBindingPendingUiModel(
            requestId = dto.request_id,
            actionType = dto.action_type,
            requestSource = dto.request_source,
            status = dto.status,
            phoneNumber = dto.phone_number,
            deviceId = dto.device_id,
            targetDeviceDescription = dto.target_device_description,
            bindingId = dto.binding_id,
            sourceBindingId = dto.source_binding_id,
            sourceDeviceId = dto.source_device_id,
            sourceDeviceDescription = dto.source_device_description,
            sourceDeviceApprovedAt = dto.source_device_approved_at,
            sourceDeviceUnavailable = dto.source_device_unavailable,
            accountReauthenticatedAt = dto.account_reauthenticated_at,
            phoneVerificationRequestId = dto.phone_verification_request_id,
            gatewayPhoneNumber = dto.gateway_phone_number,
            flashCallNonce = dto.flash_call_nonce,
            flashCallExpiresAt = dto.flash_call_expires_at,
            initialSignaturePayload = dto.initial_signature_payload,
            sourceDeviceApprovalSignaturePayload = dto.source_device_approval_signature_payload,
            sourceDeviceRejectionSignaturePayload = dto.source_device_rejection_signature_payload,
            finalSignaturePayload = dto.final_signature_payload,
            actionAndroidNotificationDue = dto.action_android_notification_due,
            reminderIntervalHours = dto.reminder_interval_hours,
            canRetryFlashCall = dto.can_retry_flash_call,
            canResendEmail = dto.can_resend_email,
            canRefreshSourceDeviceApprovalChallenge = dto.can_refresh_source_device_approval_challenge,
            canUseSourceDeviceUnavailable = dto.can_use_source_device_unavailable,
            canRefreshFinalChallenge = dto.can_refresh_final_challenge,
            canCancel = dto.can_cancel,
            nextStep = dto.next_step,
            failureCode = dto.failure_code,
            failureReason = dto.failure_reason,
        )
    }

    /**
     * Overlays a pending server request onto the current flow state, ending loading and clearing
     * any earlier error. The phone number is normalized again before being stored.
     */
    private fun PhoneBindingFlowUiState.fromPendingRequest(request: PhoneBindingPendingUiModel): PhoneBindingFlowUiState {
        // Status is upper-cased with Locale.US only for the comparisons and message lookup below;
        // requestStatus keeps the server's original casing.
        val normalizedStatus = request.status.uppercase(java.util.Locale.US)
        return copy(
            requestId = request.requestId,
            actionType = request.actionType,
            requestSource = request.requestSource,
            deviceId = request.deviceId,
            phoneNumber = normalizePhoneForServer(request.phoneNumber),
            requestStatus = request.status,
            nextStep = request.nextStep,
            targetDeviceDescription = request.targetDeviceDescription,
            sourceBindingId = request.sourceBindingId,
            sourceDeviceId = request.sourceDeviceId,
            sourceDeviceDescription = request.sourceDeviceDescription,
            sourceDeviceApprovedAt = request.sourceDeviceApprovedAt,
            sourceDeviceUnavailable = request.sourceDeviceUnavailable,
            accountReauthenticatedAt = request.accountReauthenticatedAt,
            phoneVerificationRequestId = request.phoneVerificationRequestId,
            gatewayPhoneNumber = request.gatewayPhoneNumber,
            flashCallNonce = request.flashCallNonce,
            flashCallExpiresAt = request.flashCallExpiresAt,
            sourceDeviceApprovalSignaturePayload = request.sourceDeviceApprovalSignaturePayload,
            sourceDeviceRejectionSignaturePayload = request.sourceDeviceRejectionSignaturePayload,
            finalSignaturePayload = request.finalSignaturePayload,
            canRetryFlashCall = request.canRetryFlashCall,
            canResendEmail = request.canResendEmail,
            canRefreshSourceDeviceApprovalChallenge = request.canRefreshSourceDeviceApprovalChallenge,
            canUseSourceDeviceUnavailable = request.canUseSourceDeviceUnavailable,
            canRefreshFinalChallenge = request.canRefreshFinalChallenge,
            canCancel = request.canCancel,
            isLoading = false,
            isRequestResumeAvailable = normalizedStatus !in TERMINAL_PHONE_BINDING_STATUSES && normalizedStatus != "ACTION_REQUIRED",
            requestCurrentMessage = phoneBindingStatusMessage(
                status = normalizedStatus,
                serverMessage = null,
                failureReason = request.failureReason,
            ),
            errorMessage = null,
        )
    }

}
