/*
 * Renders the dialog title, the Hebrew word for "Message", filling the width and right-aligned so
 * it lines up with the body text.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

@Composable
internal fun EmailVerifiedDialogTitle() = Text(text = "הודעה", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Right)
