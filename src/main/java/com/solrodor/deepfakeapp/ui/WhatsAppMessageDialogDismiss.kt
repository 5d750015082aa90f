/*
 * Dismiss callback that does nothing and changes no state.
 */
package com.solrodor.deepfakeapp.ui

private val WhatsAppMessageDialogDismiss: () -> Unit = {}
