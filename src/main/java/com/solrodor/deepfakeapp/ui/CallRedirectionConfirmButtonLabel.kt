package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Callable only in RowScope. The text "OK" matches EmailVerifiedConfirmButtonLabel and
 * CallScreeningConfirmButtonLabel.
 */
@Composable
fun RowScope.CallRedirectionConfirmButtonLabel() = Text("אישור")
