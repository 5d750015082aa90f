/*
 * Adapts the DialogInterface click listener of the biometric prompt's credential button to
 * onLocalUnlockCredentialButton, forwarding the shared flag, context, launcher and two states
 * fixed at construction.
 */
package com.solrodor.deepfakeapp.ui

/**
 * Same forwarding as DetectedApprovalCredentialButtonClick but without a device id, routing clicks
 * to onLocalUnlockCredentialButton.
 */
internal class LocalUnlockCredentialButtonClick(
    private val flag: kotlin.jvm.internal.Ref.BooleanRef,
    private val context: android.content.Context,
    private val launcher: androidx.activity.compose.ManagedActivityResultLauncher<*, *>,
    private val firstState: androidx.compose.runtime.MutableState<*>,
    private val secondState: androidx.compose.runtime.MutableState<*>,
) : android.content.DialogInterface.OnClickListener {
    override fun onClick(dialog: android.content.DialogInterface?, which: Int) {
        // The states keep their construction order: requestLocalDeviceUnlock passes the request-id
        // holder first, then the error holder.
        onLocalUnlockCredentialButton(flag, context, launcher, firstState, secondState, dialog, which)
    }
}
