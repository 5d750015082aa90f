/*
 * Emits no UI, filling a slot where no button should appear.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.Composable

internal val TrustedContactLandlineDialogEmptyDismissButton: @Composable () -> Unit = {}
