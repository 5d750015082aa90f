/*
 * Shows the Hebrew body of the email-verified dialog, saying the address is confirmed and login is
 * now possible, right-aligned across the width.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

@Composable
internal fun EmailVerifiedDialogText() = Text(text = "כתובת המייל אומתה בהצלחה. כעת ניתן להתחבר למערכת", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Right)
