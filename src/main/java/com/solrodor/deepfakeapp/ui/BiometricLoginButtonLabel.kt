package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign

// Compose compiler-generated lambda cache.
private val BiometricLoginButtonLabel: @Composable RowScope.() -> Unit =
    { Text("התחבר באמצעות טביעת אצבע / זיהוי פנים", textAlign = TextAlign.Center) }
