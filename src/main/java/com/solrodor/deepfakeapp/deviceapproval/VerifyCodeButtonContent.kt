package com.solrodor.deepfakeapp.deviceapproval

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun RowScope.VerifyCodeButtonContent(state: DeviceApprovalUiState) {
    // The spinner is shown only while verification runs, and sits inside the button row before the
    // label.
    if (state.isVerifyingPairingCode) {
        // onPrimary keeps the spinner visible on the primary-coloured button; 18dp fits it beside
        // the label.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp
        )
        Spacer(modifier = Modifier.width(8.dp))
    }
    Text(text = "אימות קוד ההתאמה")
}
