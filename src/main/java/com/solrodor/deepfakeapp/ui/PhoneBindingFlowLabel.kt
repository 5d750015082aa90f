package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.solrodor.deepfakeapp.profile.PhoneBindingFlowUiState

// Label of the button that starts the phone binding flow: transfer or addition.
@Composable
private fun RowScope.StartPhoneBindingLabel(
    flow: PhoneBindingFlowUiState,
) {
    // Transfer and addition flows get distinct Hebrew labels; any state where isTransfer() is
    // false shows the addition label.
    Text(if (flow.isTransfer()) "התחל העברת מספר" else "התחל הוספת מספר")
}
