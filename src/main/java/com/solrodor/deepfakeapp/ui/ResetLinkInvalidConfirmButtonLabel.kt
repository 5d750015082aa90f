/*
 * Hebrew "OK" label for a button; the RowScope parameter lets it serve as Material3 button
 * content.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ResetLinkInvalidConfirmButtonLabel {
  @Composable
  fun invoke(RowScope: RowScope): Unit = Text("אישור")
}
