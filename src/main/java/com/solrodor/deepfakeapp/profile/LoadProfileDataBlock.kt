package com.solrodor.deepfakeapp.profile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.update

/**
 * Both requests run at once, and any failure throws, so the state is left unchanged.
 */
private suspend fun ProfileViewModel.loadProfileDataBlock(scope: CoroutineScope) {
    val profileDeferred = scope.async { profileRepository.getProfile() }
    val trustedContactsDeferred = scope.async { profileRepository.getTrustedContacts() }

    // Awaited in order: when both fail, the profile error is the one reported.
    val profileResponse = profileDeferred.await()
    val trustedContactsResponse = trustedContactsDeferred.await()

    if (!profileResponse.isSuccessful) {
        throw Exception(
            responseErrorMessage(profileResponse, "טעינת פרטי המשתמש נכשלה")
        )
    }

    if (!trustedContactsResponse.isSuccessful) {
        throw Exception(
            responseErrorMessage(trustedContactsResponse, "טעינת אנשי הקשר המהימנים נכשלה")
        )
    }

    // A profile without a body counts as a failure, while an empty contacts body becomes an empty
    // list.
    val profile = profileResponse.body()
        ?: throw Exception("השרת החזיר תשובה ריקה עבור פרטי המשתמש")

    val trustedContacts = trustedContactsResponse.body().orEmpty()

    // Loading flag, data and error are cleared together in one atomic update.
    _uiState.update {
        it.copy(
            isLoading = false,
            profile = profile,
            trustedContacts = trustedContacts,
            errorText = null
        )
    }
}
