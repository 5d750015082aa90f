package com.solrodor.deepfakeapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Compose compiler-generated lambda cache.
internal val LoginMethodSelectionBackButtonLabel: @Composable () -> Unit =
    { Text("‹", color = ChoiceBlue, fontSize = 34.sp, fontWeight = FontWeight.Light) }
