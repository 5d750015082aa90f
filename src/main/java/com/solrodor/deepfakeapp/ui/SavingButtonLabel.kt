/*
 * Draws one row's add button content: a small spinner while the shared saving phone equals this
 * row's normalized phone, otherwise the Add label.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class SavingButtonLabel(
    private val normalizedPhone: String,
    private val savingPhone: MutableState<String?>
) {

    @Composable
    fun RowScope.Content() {
        // Comparing phones lets one shared state mark a single row as busy; when it holds null, no
        // row matches and every row shows the label.
        if (getSavingPhone(savingPhone) == normalizedPhone) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp
            )
        } else {
            Text("הוסף")
        }
    }
}
