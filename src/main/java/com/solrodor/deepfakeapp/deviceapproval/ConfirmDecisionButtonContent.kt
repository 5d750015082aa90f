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
private fun RowScope.ConfirmDecisionButtonContent(state: DeviceApprovalUiState) {
    // The spinner appears only while the decision is being submitted; the label stays visible
    // either way.
    if (state.isSubmittingDecision) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp
        )
        // The 8dp spacer separates the spinner from the label and is added only with the spinner.
        Spacer(modifier = Modifier.width(8.dp))
    }
    Text(text = "אישור")
}
