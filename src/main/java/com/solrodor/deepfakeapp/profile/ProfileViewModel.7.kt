package com.solrodor.deepfakeapp.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(
    application: Application,
    private val profileRepository: ProfileRepository,
    private val _uiState: MutableStateFlow<ProfileUiState> = MutableStateFlow(ProfileUiState())
) : AndroidViewModel(application) {

    // Validates the new description, saves it on the server and updates the matching phone in the UI state
    fun updateMyPhoneDescription(
        deviceId: String,
        description: String
    ) {
        // Both inputs are trimmed first, so a description of only spaces counts as empty and the
        // length limit applies to the trimmed text.
        val cleanDeviceId = deviceId.trim()
        val cleanDescription = description.trim()

        // Validation failures only set an error message and return before any request, so the
        // saving flag is never raised for them.
        if (cleanDeviceId.isEmpty()) {
            _uiState.update {
                it.copy(errorMessage = "מזהה המכשיר חסר")
            }
            return
        }

        if (cleanDescription.isEmpty()) {
            _uiState.update {
                it.copy(errorMessage = "יש להזין תיאור למכשיר")
            }
            return
        }

        // A limit of 60 characters counts UTF-16 code units, as String.length does.
        if (cleanDescription.length > 60) {
            _uiState.update {
                it.copy(errorMessage = "תיאור המכשיר יכול להכיל עד 60 תווים")
            }
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    errorMessage = null,
                    isSavingMyPhoneDescription = true,
                    myPhoneRegistrationMessage = null
                )
            }

            try {
                val response = profileRepository.updateMyPhoneDescription(
                    cleanDeviceId,
                    cleanDescription
                )

                // An HTTP failure and a reply with success false both end in the same catch block
                // below.
                if (!response.isSuccessful) {
                    throw Exception(
                        responseErrorMessage(
                            response,
                            "שמירת תיאור המכשיר נכשלה"
                        )
                    )
                }

                val saveResponse = response.body()
                    ?: throw Exception("השרת החזיר תשובה ריקה בעת שמירת תיאור המכשיר")

                if (!saveResponse.success) {
                    throw Exception(
                        saveResponse.message?.takeIf { it.isNotBlank() }
                            ?: saveResponse.error?.takeIf { it.isNotBlank() }
                            ?: "שמירת תיאור המכשיר נכשלה"
                    )
                }

                // The server's returned description wins when present and non-blank; otherwise the
                // locally trimmed text is shown, so a success reply without a device still updates
                // the UI.
                val updatedDeviceDescription = saveResponse.device
                    ?.description
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                    ?: cleanDescription

                // Only the phone whose id equals the trimmed device id is replaced; if no phone
                // matches, the list is left as it was but the success message is still set.
                _uiState.update { currentState ->
                    val updatedPhones = currentState.myPhones.map { phone ->
                        if (phone.id == cleanDeviceId) {
                            phone.copy(description = updatedDeviceDescription)
                        } else {
                            phone
                        }
                    }

                    currentState.copy(
                        myPhones = updatedPhones,
                        errorMessage = null,
                        isSavingMyPhoneDescription = false,
                        myPhoneRegistrationMessage = "התיאור נשמר בהצלחה"
                    )
                }
            } catch (exception: Exception) {
                // The exception carries the user-facing text built above; every failure path
                // clears the saving flag here.
                _uiState.update {
                    it.copy(
                        errorMessage = exception.message ?: "שמירת תיאור המכשיר נכשלה",
                        isSavingMyPhoneDescription = false
                    )
                }
            }
        }
    }

}
