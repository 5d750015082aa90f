package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

// Compose compiler-generated lambda cache.
private val LoginForgotPasswordButtonLabel: @Composable RowScope.() -> Unit =
    { Text("שכחתי סיסמה", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center) }
