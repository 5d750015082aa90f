/*
 * An empty composable for a dialog slot that requires a lambda but draws nothing.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.Composable

internal val TrustedContactRemoveDialogEmptyDismissButton: @Composable () -> Unit = {  }
