package com.solrodor.deepfakeapp.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(
    application: Application
) : AndroidViewModel(application) {

    private val profileRepository = ProfileRepository(
        authManager = AppContainer.authManager,
        deviceRegistrationManager = AppContainer.deviceRegistrationManager,
        smsPermissionManager = AppContainer.smsPermissionManager
    )

    private val _uiState = MutableStateFlow(ProfileUiState())
    /**
     * Holds the single running poll for the phone binding flow; null when none is active.
     */
    private var phoneBindingStatusPollingJob: Job? = null

    fun addTrustedContact(
        contactName: String,
        phoneNumber: String,
        verificationRequired: Boolean
    ) {
        viewModelScope.launch {
            // Clears any earlier error before the request so a stale message is not shown during
            // the new save.
            _uiState.update {
                it.copy(
                    isSaving = true,
                    error = null
                )
            }

            try {
                val createResponse = profileRepository.createTrustedContact(
                    contactName,
                    phoneNumber,
                    verificationRequired
                )

                // A non-2xx response is turned into an exception so the catch below is the single
                // place that clears isSaving and sets the error.
                if (!createResponse.isSuccessful) {
                    throw Exception(
                        responseErrorMessage(
                            createResponse,
                            "הוספת איש הקשר נכשלה"
                        )
                    )
                }

                // The list is reloaded from the server after a create instead of appending
                // locally, so trustedContacts always mirrors what the server returned; a failed
                // reload reports an error even though the contact was already created.
                val loadResponse = profileRepository.getTrustedContacts()

                if (!loadResponse.isSuccessful) {
                    throw Exception(
                        responseErrorMessage(
                            loadResponse,
                            "טעינת אנשי הקשר נכשלה"
                        )
                    )
                }

                _uiState.update {
                    it.copy(
                        isSaving = false,
                        trustedContacts = loadResponse.body().orEmpty(),
                        error = null
                    )
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isSaving = false,
                        error = e.message ?: "הוספת איש הקשר נכשלה"
                    )
                }
            }
        }
    }

    fun clearError() {
        _uiState.update { currentState ->
            currentState.copy(error = null)
        }
    }

    fun clearMyPhonesError() {
        _uiState.update { currentState ->
            currentState.copy(myPhonesError = null)
        }
    }

    fun clearMyPhoneDescriptionSaveMessage() {
        _uiState.update { currentState ->
            currentState.copy(myPhoneDescriptionSaveMessage = null)
        }
    }

    fun clearPhoneBindingMessage() {
        _uiState.update { currentState ->
            currentState.copy(
                phoneBindingFlow = currentState.phoneBindingFlow.copy(
                    message = null
                )
            )
        }
    }

    fun clearPhoneBindingError() {
        _uiState.update { currentState ->
            currentState.copy(
                phoneBindingFlow = currentState.phoneBindingFlow.copy(
                    errorMessage = null
                )
            )
        }
    }

    fun clearPhoneBindingManagementMessage() {
        _uiState.update { currentState ->
            currentState.copy(phoneBindingManagementMessage = null)
        }
    }

    fun resetPhoneBindingFlow() {
        // The polling job is cancelled before the state is reset so a running poll cannot write
        // into the fresh flow state afterwards.
        phoneBindingStatusPollingJob?.cancel()
        phoneBindingStatusPollingJob = null

        _uiState.update { currentState ->
            currentState.copy(phoneBindingFlow = PhoneBindingFlowUiState())
        }
    }

    private fun updatePhoneBindingError(
        message: String?
    ) {
        // Cancelling here keeps a later poll result from overwriting the error being shown.
        phoneBindingStatusPollingJob?.cancel()
        phoneBindingStatusPollingJob = null

        // Stops any in-progress work and replaces the info message with the error.
        _uiState.update { currentState ->
            currentState.copy(
                phoneBindingFlow = currentState.phoneBindingFlow.copy(
                    isLoading = false,
                    isPollingStatus = false,
                    message = null,
                    errorMessage = message
                )
            )
        }
    }
}
