package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solrodor.deepfakeapp.network.WhatsAppAccountDeviceDto

/**
 * Renders one device row: name column, status column and remove slot, with weights 1.45, 1 and 0.8
 * splitting the row width.
 */
@Composable
private fun VerifiedWhatsAppDeviceTableRow(
    device: WhatsAppAccountDeviceDto,
    accountRemovalPending: Boolean = false,
    pendingDeviceAddition: Boolean = false,
    onStatusHelp: (() -> Unit)? = null,
    onRemove: (() -> Unit)? = null
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(1.45f),
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.Top
        ) {
            // A blank nickname, including whitespace only, falls back to the fixed label.
            Text(
                text = device.nickname.ifBlank { "מכשיר וריפרו" },
                modifier = Modifier.fillMaxWidth(),
                fontSize = 13.sp,
                fontWeight = if (device.isCurrentDevice) FontWeight.SemiBold else FontWeight.Normal,
                textAlign = TextAlign.Right
            )
            if (device.isCurrentDevice) {
                Text(
                    text = "(הטלפון הנוכחי)",
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Right
                )
            }
        }
        // Green is shown only for a verified device with no removal pending on either the account
        // or the device; any pending removal overrides a VERIFIED status.
        val verified = !accountRemovalPending && !device.removalPending && device.verificationStatus == "VERIFIED"
        // Order matters: removal states come first, then VERIFIED, so a verified device never
        // shows "adding" even while pendingDeviceAddition is true. Any status other than VERIFIED
        // or PENDING_EMAIL, with no addition pending, falls through to the inactive label.
        val statusText = when {
            accountRemovalPending -> "בהמתנה לאישור הסרת חשבון במייל"
            device.removalPending -> "בהמתנה לאישור הסרה במייל"
            device.verificationStatus == "VERIFIED" -> "מאומת"
            pendingDeviceAddition -> "בתהליך הוספה"
            device.verificationStatus == "PENDING_EMAIL" -> "בהמתנה לאימות במייל"
            else -> "לא פעיל"
        }
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.Top
        ) {
            // The "?" mark appears only when a help callback is given, and the status text below
            // becomes clickable with the same callback.
            if (onStatusHelp != null) {
                Text(
                    text = "?",
                    modifier = Modifier.clickable(onClick = onStatusHelp),
                    color = if (verified) Color(0xFF2E7D32) else Color(0xFF9A6700),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Right
                )
            }
            Text(
                text = statusText,
                modifier = if (onStatusHelp != null) Modifier.clickable(onClick = onStatusHelp) else Modifier,
                color = if (verified) Color(0xFF2E7D32) else Color(0xFF9A6700),
                fontSize = 12.sp,
                textAlign = TextAlign.Right
            )
        }
        Box(
            modifier = Modifier.weight(0.8f),
            contentAlignment = Alignment.Center
        ) {
            // Without a remove callback the slot holds a dash, so the columns still line up with
            // rows that have a button.
            if (onRemove != null) {
                OutlinedButton(
                    onClick = onRemove,
                    modifier = Modifier.height(34.dp),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)
                ) {}
            } else {
                Text("—", textAlign = TextAlign.Center)
            }
        }
    }
}
