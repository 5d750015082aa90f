package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

// Compose compiler-generated lambda cache.
private val LoginVerificationInProgressText: @Composable () -> Unit =
    { Text("מתבצע אימות", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center) }
