package com.solrodor.deepfakeapp.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solrodor.deepfakeapp.network.RetrofitClient
import com.solrodor.deepfakeapp.security.CryptoManager
import com.solrodor.deepfakeapp.session.AuthStorage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(application: Application) : AndroidViewModel(application) {
    private val authStorage = AuthStorage(application)
    private val api = RetrofitClient.create(application)
    private val profileRepository = ProfileRepository(api)
    private val _uiState = MutableStateFlow(ProfileUiState())

    fun setPrimaryPhoneBinding(bindingId: String, phoneNumber: String) {
        performPhoneBindingManagementAction(
            bindingId = bindingId,
            phoneNumber = phoneNumber,
            signatureVersion = "PHONE_BINDING_SET_PRIMARY_V1",
            progressMessage = "מגדיר את מספר הטלפון כמספר הראשי",
            fallbackError = "הגדרת המספר הראשי נכשלה",
        ) { deviceId, timestamp, signature ->
            val cleanBindingId = bindingId.trim()
            val response = profileRepository.setPrimaryPhoneBinding(
                bindingId = cleanBindingId,
                deviceId = deviceId,
                timestamp = timestamp,
                signature = signature,
            )

            if (!response.isSuccessful) {
                throw Exception(responseErrorMessage(response, "הגדרת המספר הראשי נכשלה"))
            }

            val body = response.body()
                ?: throw Exception("השרת החזיר תשובה ריקה בעת הגדרת המספר הראשי")
            if (!body.success) {
                throw Exception(body.message?.takeIf { it.isNotBlank() } ?: "הגדרת המספר הראשי נכשלה")
            }

            // The returned text becomes the success message, preferring the server's message when
            // it is not blank.
            body.message?.takeIf { it.isNotBlank() } ?: "מספר הטלפון הוגדר כמספר הראשי"
        }
    }

    /**
     * Runs a signed phone-binding request, tracking progress and errors in the binding fields of
     * the UI state.
     */
    private fun performPhoneBindingManagementAction(
        bindingId: String,
        phoneNumber: String,
        signatureVersion: String,
        includeDeviceIdInSignature: Boolean = true,
        progressMessage: String,
        fallbackError: String,
        action: suspend (deviceId: String, timestamp: String, signature: String) -> String,
    ) {
        // The same trimmed binding id and normalized phone go into the signed payload, so any
        // value sent to the server must be cleaned the same way or verification will not match.
        val cleanBindingId = bindingId.trim()
        val cleanPhoneNumber = normalizePhoneForServer(phoneNumber)
        val deviceId = currentDeviceId()
        // The loaded profile id wins; the stored trusted user id is used only when the profile is
        // absent or its id is blank.
        val userId = _uiState.value.profile?.id?.trim().orEmpty()
            .ifBlank { authStorage.getTrustedUserId()?.trim().orEmpty() }

        // Any blank part would yield a payload the server cannot match, so the action stops here
        // with an error and no request is made.
        if (cleanBindingId.isBlank() || cleanPhoneNumber.isBlank() || deviceId.isBlank() || userId.isBlank()) {
            _uiState.update { it.copy(bindingActionErrorMessage = "חסרים פרטים לביצוע הפעולה") }
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isBindingActionLoading = true,
                    bindingActionMessage = progressMessage,
                    bindingActionErrorMessage = null,
                )
            }

            try {
                // Milliseconds since the epoch as a decimal string; the exact same string is
                // signed and passed to the action.
                val timestamp = System.currentTimeMillis().toString()
                // Signed payload: version:bindingId:userId[:deviceId]:phone:timestamp
                val parts = buildList {
                    add(signatureVersion)
                    add(cleanBindingId)
                    add(userId)
                    if (includeDeviceIdInSignature) add(deviceId)
                    add(cleanPhoneNumber)
                    add(timestamp)
                }
                val payload = parts.joinToString(":")

                // A key pair must exist before signing; on first use it is created here.
                CryptoManager.generateKeyPairIfNeeded()
                val signature = CryptoManager.signData(payload)
                val message = action(deviceId, timestamp, signature)

                _uiState.update {
                    it.copy(
                        isBindingActionLoading = false,
                        bindingActionMessage = message,
                        bindingActionErrorMessage = null,
                    )
                }
                // The phone list is reloaded only after success, so the new primary number shows
                // up.
                loadMyPhonesInternal(false)
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isBindingActionLoading = false,
                        bindingActionMessage = null,
                        bindingActionErrorMessage = e.message ?: fallbackError,
                    )
                }
            }
        }
    }

    fun loadImpostorAlertContacts() {
        viewModelScope.launch {
            _uiState.update { it.copy(isImpostorAlertSettingsLoading = true, impostorAlertSettingsError = null) }

            try {
                val response = profileRepository.getImpostorAlertContacts()

                if (!response.isSuccessful) {
                    throw Exception(responseErrorMessage(response, "טעינת אנשי הקשר להתראה נכשלה"))
                }

                val body = response.body()
                    ?: throw Exception("השרת החזיר תשובה ריקה")

                _uiState.update {
                    it.copy(
                        isLoading = false,
                        impostorAlertContacts = body.contacts,
                        impostorAlertContactsLimit = body.max_contacts,
                        isImpostorAlertContactsLoaded = true,
                        isImpostorAlertSettingsLoading = false,
                        impostorAlertSettingsError = null,
                    )
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isImpostorAlertSettingsLoading = false,
                        isImpostorAlertContactsLoaded = true,
                        impostorAlertSettingsError = e.message ?: "טעינת אנשי הקשר להתראה נכשלה",
                    )
                }
            }
        }
    }
}
