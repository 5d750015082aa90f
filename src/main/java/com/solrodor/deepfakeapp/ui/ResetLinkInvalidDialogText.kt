/*
 * Right-aligned Hebrew message saying the link is missing, invalid or expired, so the user should
 * return to sign-in and request a new one through "forgot password".
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

internal object ResetLinkInvalidDialogText {
  @Composable
  fun invoke(): Unit = Text(text = "הקישור חסר, אינו תקין או שפג תוקפו. יש לחזור למסך הכניסה ולבקש קישור חדש דרך „שכחתי סיסמה”", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Right)
}
