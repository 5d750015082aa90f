/*
 * Reacts to search text edits: it stores the new query, then in a coroutine scrolls the list back
 * to the top and reloads trusted contacts.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.network.ProfileTrustedContactDto
import com.solrodor.deepfakeapp.profile.ProfileRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SearchQueryChanged(
    private val scope: CoroutineScope,
    private val selectedSearchText: MutableState<String>,
    private val selectedScrollState: ScrollState,
    private val repository: ProfileRepository,
    private val trustedContacts: MutableState<List<ProfileTrustedContactDto>>,
    private val hasLoadedTrustedContacts: MutableState<Boolean>,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        selectedSearchText.value = value
        // The text is set before launch, so the field updates at once. Because animateScrollTo
        // suspends, the reload starts only after scrolling ends. Each edit launches its own
        // coroutine, so reloads from quick typing can overlap.
        scope.launch {
            selectedScrollState.animateScrollTo(0)
            loadTrustedContacts(
                repository = repository,
                trustedContacts = trustedContacts,
                hasLoadedTrustedContacts = hasLoadedTrustedContacts
            )
        }
    }

}
