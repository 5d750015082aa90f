package com.solrodor.deepfakeapp.ui

import com.solrodor.deepfakeapp.profile.PhoneBindingPendingUiModel

// Click handler that opens the pending actions of the given request.
internal fun requestPendingActionsHandler(
    request: PhoneBindingPendingUiModel,
    onRequestPendingActions: (PhoneBindingPendingUiModel) -> Unit,
): () -> Unit = {
    onRequestPendingActions(request)
}
