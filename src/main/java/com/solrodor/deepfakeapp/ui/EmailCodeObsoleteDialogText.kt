/*
 * Right-aligned Hebrew message saying email-code verification is no longer active, so the user
 * must sign in again and add or replace a device by number verification and device signing.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

internal object EmailCodeObsoleteDialogText {
  @Composable
  fun invoke(): Unit = Text(text = "מסלול קוד האימות במייל אינו פעיל עוד. התחבר מחדש והמשך לתהליך הוספה או החלפת מכשיר באמצעות אימות המספר וחתימת המכשיר", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Right)
}
