package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Callable only in RowScope. Shows "Cancel", the same as Label17.
 */
@Composable
fun RowScope.LandingActivityLabel23() = Text("ביטול")
