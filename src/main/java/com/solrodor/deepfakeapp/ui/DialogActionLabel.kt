/*
 * Composable that picks the confirm-button text from the current dialog action. The duplicate-ID
 * confirmation and the device transfer each get their own Hebrew label, and every other action
 * shares one default label.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.DialogActionLabel(dialogAction: MutableState<UserDialogAction>) {
    Text(
        when (dialogAction.value) {
            UserDialogAction.CONFIRM_REGISTRATION_NATIONAL_ID_DUPLICATE -> "כן"
            UserDialogAction.START_DEVICE_TRANSFER -> "התחל העברה"
            else -> "אישור"
        }
    )
}
