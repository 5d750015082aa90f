package com.solrodor.deepfakeapp.ui

/**
 * Same forwarding as the first listener but without a device id, routing clicks to onDialogClick1.
 */
internal class MyPhonesScreenDialogClickSecond(
    private val flag: kotlin.jvm.internal.Ref.BooleanRef,
    private val context: android.content.Context,
    private val launcher: androidx.activity.compose.ManagedActivityResultLauncher<*, *>,
    private val firstState: androidx.compose.runtime.MutableState<*>,
    private val secondState: androidx.compose.runtime.MutableState<*>,
) : android.content.DialogInterface.OnClickListener {
    override fun onClick(dialog: android.content.DialogInterface?, which: Int) {
        onDialogClick1(flag, context, launcher, firstState, secondState, dialog, which)
    }
}
