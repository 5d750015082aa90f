/*
 * Lays out the WhatsApp menu as a scrolling column of two navigation rows. One row links a
 * WhatsApp account to the current device, and the other shows and manages the verified devices for
 * each account. Each tap is forwarded to the callback passed in, so the caller decides where
 * navigation goes.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun WhatsAppMenuContent(
    onAccountDetailsClick: () -> Unit,
    onApprovedDevicesClick: () -> Unit,
) {
    // Scrolling is applied before padding, so the padding sits inside the scroll area and moves
    // with the rows.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The row's title and description say, in Hebrew, that this links and verifies a WhatsApp
        // account for the current device.
        WhatsAppNavigationRow(
            icon = "➕",
            title = "קישור חשבון וואטס אפ למכשיר",
            description = "אימות חשבון וואטסאפ עבור המכשיר הנוכחי",
            onClick = onAccountDetailsClick,
        )
        WhatsAppNavigationRow(
            icon = "📱",
            title = "מכשירים לחשבונות וואטסאפ",
            description = "צפייה וניהול המכשירים המאומתים לכל חשבון",
            onClick = onApprovedDevicesClick,
        )
        // The trailing 24dp gap leaves space below the last row at the end of the scroll.
        Spacer(Modifier.height(24.dp))
    }
}
