package com.solrodor.deepfakeapp.deviceapproval

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

@Composable
private fun DeviceApprovalResultMessageText(result: DeviceApprovalDecisionResult) {
    // Right alignment with full width keeps the message flush to the right edge, matching the
    // right-to-left Hebrew text used on this screen.
    Text(
        text = result.message,
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Right
    )
}
