/*
 * Shows the label inside an add-contact button: a small spinner while this row's phone is the one
 * being saved, otherwise a text label.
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

@Composable
private fun RowScope.AddContactButtonLabel(
    normalizedPhone: String,
    savingPhone: MutableState<String>,
) {
    // Only the row whose normalized phone equals savingPhone shows the spinner, so other rows keep
    // their text while a save runs elsewhere.
    if (savingPhone.value == normalizedPhone) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp
        )
    } else {
        Text(text = "הוסף")
    }

}
