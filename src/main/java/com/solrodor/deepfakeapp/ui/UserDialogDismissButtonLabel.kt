/*
 * Chooses the dismiss button's text from the current dialog action: one label for
 * START_DEVICE_TRANSFER, another for every other action.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Label of the user dialog's dismiss button. */
class UserDialogDismissButtonLabel(
    private val dialogAction: MutableState<UserDialogAction>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(
        rowScope: RowScope
    ) {
        // Reading dialogAction.value during composition makes the label recompose whenever the
        // action changes.
        val label = when (dialogAction.value) {
            UserDialogAction.START_DEVICE_TRANSFER -> "ביטול"
            else -> "לא"
        }
        Text(text = label)
    }
}
