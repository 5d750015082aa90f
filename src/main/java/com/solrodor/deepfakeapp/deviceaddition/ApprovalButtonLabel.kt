/*
 * Shows the approval button's text inside a row.
 */
package com.solrodor.deepfakeapp.deviceaddition

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ApprovalButtonLabel(
    private val usesOldDeviceApproval: Boolean
) {
    @Composable
    fun RowScope.Label() {
        // Picks the first fixed string when usesOldDeviceApproval is true and the second
        // otherwise; the choice is fixed when the label is constructed.
        Text(
            if (usesOldDeviceApproval) {
                "המשך לאימות באמצעות המכשיר הישן"
            } else {
                "המשך לאימות החלפת המכשיר"
            }
        )
    }
}
