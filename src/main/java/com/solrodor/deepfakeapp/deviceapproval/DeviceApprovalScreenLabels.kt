/*
 * Holds fixed Hebrew labels for the device approval screen as composable lambdas stored in
 * properties, so callers can pass them straight into button content and dialog slots. The button
 * labels are RowScope extensions, matching Material 3 button content parameters, while the title
 * and field label take no receiver.
 */
package com.solrodor.deepfakeapp.deviceapproval

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

internal val DeviceApprovalConfirmButtonLabel : @Composable RowScope.() -> Unit = {
    Text("אישור")
}

internal val DeviceApprovalBackButtonLabel : @Composable RowScope.() -> Unit = {
    Text("חזרה")
}

internal val DeviceApprovalRefreshButtonLabel : @Composable RowScope.() -> Unit = {
    Text("רענון")
}

internal val CloseApprovalResultButtonLabel : @Composable RowScope.() -> Unit = {
    Text("סגור")
}

internal val ConfirmRejectionButtonLabel : @Composable RowScope.() -> Unit = {
    Text("דחייה")
}

internal val CancelRejectionButtonLabel : @Composable RowScope.() -> Unit = {
    Text("ביטול")
}

internal val RejectRequestButtonLabel : @Composable RowScope.() -> Unit = {
    Text("דחיית הבקשה")
}

/**
 * Renders nothing, for slots that require a lambda but should stay visually empty.
 */
internal val DeviceApprovalEmptySlot : @Composable () -> Unit = {
}

/**
 * Filling the width lets TextAlign.Right place the title at the absolute right edge, whatever the
 * layout direction.
 */
internal val RejectionDialogTitle : @Composable () -> Unit = {
    Text(
        text = "דחיית בקשת המכשיר",
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Right
    )
}

/**
 * The label text marks the rejection reason as optional.
 */
internal val RejectionReasonFieldLabel : @Composable () -> Unit = {
    Text("סיבת הדחייה – לא חובה")
}
