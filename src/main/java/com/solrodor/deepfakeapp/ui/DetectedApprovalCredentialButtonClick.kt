package com.solrodor.deepfakeapp.ui

/**
 * Holds the values captured for a dialog button and forwards each click, with the dialog and
 * button index, to onDetectedApprovalCredentialButton.
 */
internal class DetectedApprovalCredentialButtonClick(
    private val flag: kotlin.jvm.internal.Ref.BooleanRef,
    private val deviceId: String,
    private val context: android.content.Context,
    private val launcher: androidx.activity.compose.ManagedActivityResultLauncher<*, *>,
    private val firstState: androidx.compose.runtime.MutableState<*>,
    private val secondState: androidx.compose.runtime.MutableState<*>,
) : android.content.DialogInterface.OnClickListener {
    override fun onClick(dialog: android.content.DialogInterface?, which: Int) {
        onDetectedApprovalCredentialButton(flag, deviceId, context, launcher, firstState, secondState, dialog, which)
    }
}
