package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Compose compiler-generated lambda cache.
internal val RegisteredUserLoginButtonLabel: @Composable RowScope.() -> Unit =
    { Text("כניסה למשתמש רשום", color = Color.White) }
