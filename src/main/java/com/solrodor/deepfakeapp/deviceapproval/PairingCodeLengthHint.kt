package com.solrodor.deepfakeapp.deviceapproval

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun PairingCodeLengthHint(state: DeviceApprovalUiState) {
    // Shows the configured code length to the user; the text is fixed Hebrew.
    Text(text = "קוד התאמה בן ${state.pairingCodeLength} תווים")
}
