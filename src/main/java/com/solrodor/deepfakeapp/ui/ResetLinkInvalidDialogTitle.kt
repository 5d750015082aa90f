package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

internal object ResetLinkInvalidDialogTitle {
  /**
   * Hebrew: the password reset link is invalid. Full width keeps right alignment visible.
   */
  @Composable
  fun invoke(): Unit = Text(text = "קישור איפוס הסיסמה אינו תקין", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Right)
}
