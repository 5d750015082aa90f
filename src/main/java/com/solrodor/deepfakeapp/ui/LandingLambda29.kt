/*
 * Hebrew "Notice" heading stretched to full width, so the right alignment places it at the
 * right-hand edge for right-to-left reading.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

internal object LandingLambda29 {
  @Composable
  fun invoke(): Unit = Text(text = "הודעה", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Right)
}
