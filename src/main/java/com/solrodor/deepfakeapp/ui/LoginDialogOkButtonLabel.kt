package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Compose compiler-generated lambda cache.
private val LoginDialogOkButtonLabel: @Composable RowScope.() -> Unit =
    { Text("אישור") }
