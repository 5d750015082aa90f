/*
 * Same Hebrew "Cancel" label as the call redirection one, but visible only inside this module.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CallScreeningCancelButtonLabel() = Text("ביטול")
