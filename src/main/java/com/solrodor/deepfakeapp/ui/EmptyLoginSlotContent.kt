package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.Composable

// Compose compiler-generated lambda cache.
private val EmptyLoginSlotContent: @Composable () -> Unit =
    { }
