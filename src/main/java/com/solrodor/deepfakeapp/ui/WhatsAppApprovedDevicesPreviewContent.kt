/*
 * Draws one WhatsApp account as a right-aligned Compose card: the phone number, a notice if the
 * account is being removed, a three-column table of its devices, and a notice when a device add is
 * under way. Callers use the class like a function through invoke(), and each composition rebuilds
 * the card from the constructor values. The MutableState fields are owned by the caller, and this
 * class only reads removing and completingDeviceAdd. Because their values are read inside the
 * composable, a change to either one causes the card to recompose. For each device, the row's
 * click handlers come from helper actions that are handed removalEmail, profile, pendingEmailHelp
 * or removeCandidate.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solrodor.deepfakeapp.network.ProfileResponse
import com.solrodor.deepfakeapp.network.WhatsAppAccountDeviceDto
import com.solrodor.deepfakeapp.network.WhatsAppAccountDto

/**
 * The account and profile are plain values for one composition, while the MutableState parameters
 * are shared with the caller so changes made elsewhere reach this card.
 */
internal class WhatsAppApprovedDevicesPreviewContent(
    private val account: WhatsAppAccountDto,
    private val accountHasPendingDeviceAdd: Boolean,
    private val removalEmail: MutableState<String?>,
    private val profile: ProfileResponse,
    private val pendingEmailHelp: MutableState<WhatsAppPendingEmailHelp?>,
    private val removing: MutableState<Boolean>,
    private val removeCandidate: MutableState<Pair<WhatsAppAccountDto, WhatsAppAccountDeviceDto>?>,
    private val completingDeviceAdd: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "חשבון וואטסאפ",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Right
            )
            Text(
                text = ltrPhone(account.phone),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Right
            )
            // The removal-pending flag adds this extra line and also changes every device row
            // below it, because the same flag comes first in the status-action choice.
            if (account.accountRemovalPending) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "בתהליך הסרת חשבון",
                    color = Color(0xFF9A6700),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Right
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(
                text = "מכשירים מאומתים לחשבון זה",
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Right
            )
            Spacer(Modifier.height(10.dp))

            // The header weights add up to 3.25, so the columns take about 44.6%, 30.8% and 24.6%
            // of the width.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "כינוי המכשיר",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Right,
                    modifier = Modifier.weight(1.45f)
                )
                Text(
                    text = "סטטוס",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Right,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    text = "פעולות",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(0.8f)
                )
            }

            Divider(modifier = Modifier.padding(vertical = 8.dp))

            // This is computed once for all rows, because it decides which help action each
            // PENDING_EMAIL device gets.
            val anyVerified = account.devices.any { it.verificationStatus == "VERIFIED" }

            // The when picks the first branch that matches, so account state overrides device
            // state. For example, a PENDING_EMAIL device on an account with accountRemovalPending
            // true gets the account-removal help action, not the pending-email one. Each remember
            // is keyed on the MutableState object or the profile instance, not on the state's
            // current value. The lambda is therefore rebuilt only when a different object is
            // passed in.
            account.devices.forEachIndexed { idx, device ->
                val statusAction =
                    when {
                        account.accountRemovalPending ->
                            remember(removalEmail) { accountRemovalHelpAction(removalEmail, pendingEmailHelp) }
                        device.removalPending ->
                            remember(removalEmail) { removalPendingHelpAction(removalEmail, pendingEmailHelp) }
                        device.verificationStatus == "PENDING_EMAIL" && anyVerified ->
                            remember(profile) { pendingEmailHelpAction(profile, pendingEmailHelp) }
                        device.verificationStatus == "PENDING_EMAIL" ->
                            remember(profile) { pendingEmailNoAddHelpAction(profile, pendingEmailHelp) }

                        else -> null
                    }
                val accountRemovalPending = account.accountRemovalPending
                // This uses the same test as the third when branch, so the row only shows
                // PENDING_EMAIL as enabled when some device on the account is already VERIFIED.
                val pendingEmailEnabled =
                    device.verificationStatus == "PENDING_EMAIL" && anyVerified
                // Only a VERIFIED device gets a remove handler, and only when neither the device
                // nor the account is pending removal and no removal is running. For example, a
                // VERIFIED device while removing.value is true gets null. Once removing turns
                // false, the recomposition passes the handler again.
                val onRemoveClick =
                    if (device.verificationStatus != "VERIFIED" || device.removalPending || account.accountRemovalPending) {
                        null
                    } else if (removing.value) {
                        null
                    } else {
                        deviceRemoveAction(account, device, removeCandidate)
                    }
                VerifiedWhatsAppDeviceTableRow(
                    device = device,
                    accountRemovalPending = accountRemovalPending,
                    pendingEmailEnabled = pendingEmailEnabled,
                    onStatusClick = statusAction,
                    onRemoveClick = onRemoveClick
                )
                // Dividers go only between rows, so one device gets no divider and three devices
                // get two.
                if (idx != account.devices.lastIndex) {
                    Divider(modifier = Modifier.padding(vertical = 6.dp))
                }
            }
            // With no devices the loop draws nothing, so this text appears right under the header
            // divider in place of the rows.
            if (account.devices.isEmpty()) {
                Text(
                    text = "אין מכשירים בחשבון זה",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Right
                )
            }

            // The add notice has two states: a spinner with a verification message while
            // completingDeviceAdd is true, and otherwise a single waiting line.
            if (accountHasPendingDeviceAdd) {
                Spacer(Modifier.height(10.dp))
                if (completingDeviceAdd.value) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top
                    ) {
                        CircularProgressIndicator()
                    }
                    Spacer(Modifier.height(10.dp))
                    // The phone number is placed inside right-to-left text through ltrInline,
                    // while the header above uses ltrPhone.
                    Text(
                        text =
                            "ההודעה זוהתה ומתבצע אימות לחשבון וואטסאפ מס' ${ltrInline(account.phone)} במכשיר זה",
                        color = Color(0xFF9A6700),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Right
                    )
                } else {
                    Text(
                        text = "ממתין לשליחת הודעת האימות ב־WhatsApp",
                        color = Color(0xFF9A6700),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Right
                    )
                }
            }
        }
    }
}
