/*
 * Shows a button label inside a row, chosen from the pending binding request. Transfer requests
 * get "start transfer" and all other requests get "start verification".
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.solrodor.deepfakeapp.profile.PhoneBindingPendingUiModel

@Composable
fun RowScope.PhoneBindingButtonText(
    request: PhoneBindingPendingUiModel
) {
    Text(
        text = if (request.isTransfer) {
            "התחל העברה"
        } else {
            "התחל אימות"
        }
    )
}
