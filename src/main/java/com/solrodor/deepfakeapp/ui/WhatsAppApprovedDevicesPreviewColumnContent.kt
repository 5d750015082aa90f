/*
 * Draws a scrollable column for the approved-devices preview from state holders that it shares
 * with the add-device click handler and the account cards. Each read of a holder's value happens
 * inside invoke, so Compose redraws the column whenever one of those holders changes. A spinner
 * shows while loading. After loading, an empty-state line appears if there are no accounts, and
 * the add button always appears. One card per account follows, with dividers between cards. The
 * add button is locked while an account add or a removal is running, so that only one of these
 * runs at a time.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solrodor.deepfakeapp.network.ProfileResponse
import com.solrodor.deepfakeapp.network.WhatsAppAccountDeviceDto
import com.solrodor.deepfakeapp.network.WhatsAppAccountDto

/**
 * Every field is passed by the caller. The MutableState fields are shared holders, not copies, so
 * anything the click handler or the cards write to them shows up in the caller's state too.
 */
private class WhatsAppApprovedDevicesPreviewColumnContent(
    private val loading: MutableState<Boolean>,
    private val accounts: MutableState<List<WhatsAppAccountDto>>,
    private val context: Context,
    private val deviceAddCandidates: List<WhatsAppAccountDto>,
    private val errorMessage: MutableState<String>,
    private val addCandidate: MutableState<WhatsAppAccountDto?>,
    private val showDeviceAddSelection: MutableState<Boolean>,
    private val addingAccountId: MutableState<String?>,
    private val removing: MutableState<Boolean>,
    private val pendingDeviceAdd: MutableState<PendingWhatsAppDeviceAdd?>,
    private val removalEmail: MutableState<String>,
    private val profile: ProfileResponse,
    private val pendingEmailHelp: MutableState<WhatsAppPendingEmailHelp?>,
    private val removeCandidate: MutableState<Pair<WhatsAppAccountDto, WhatsAppAccountDeviceDto>?>,
    private val completingDeviceAdd: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
            
                // fillMaxSize together with verticalScroll lets the content grow taller than the
                // screen and scroll. rememberScrollState keeps the scroll offset across
                // recompositions.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The spinner is the only part gated on loading being true. The account loop
                    // below is not gated, so accounts already in the list stay visible under the
                    // spinner during a reload.
                    if (loading.value) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.Top
                        ) {
                            CircularProgressIndicator()
                        }
                        Spacer(Modifier.height(12.dp))
                    }
                    // Empty state when there are no accounts yet.
                    if (loading.value == false && accounts.value.isEmpty()) {
                        Text(
                            text = "אין עדיין חשבון וואטסאפ",
                            modifier = Modifier.fillMaxWidth(),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Right
                        )
                    }
                    // Entry point for adding a new WhatsApp device.
                    if (loading.value == false) {
                        // Each click builds a new handler and passes it the candidate list and the
                        // error, add-candidate and selection-visibility holders. The handler does
                        // its work only when invoked.
                        Button(
                            onClick = { WhatsAppApprovedDevicesPreviewAddDeviceClick(context, deviceAddCandidates, errorMessage, addCandidate, showDeviceAddSelection).invoke() },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 12.dp),
                            enabled = addingAccountId.value == null && removing.value == false
                        ) {
                            Text("הוסף מכשיר נוסף")
                        }
                    }

                    // Accounts are drawn in list order. The index is used only to decide where
                    // dividers go.
                    accounts.value.forEachIndexed { index, dto ->
                        val currentDevice = dto.devices.firstOrNull { it.isCurrentDevice }
                        // When no add is pending, the left side is null. The flag is then false
                        // for every account whose accountId is not null.
                        val pendingAddForAccount = pendingDeviceAdd.value?.accountId == dto.accountId

                        // Each account sits in its own card.
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            tonalElevation = 2.dp,
                            shadowElevation = 0.dp
                        ) {
                            // Every card gets the same shared holders for removal email, email
                            // help, removing, remove candidate and add completion. Only the
                            // pending-add flag and the dto differ from card to card.
                            WhatsAppApprovedDevicesPreviewAccountCard(
                                dto,
                                pendingAddForAccount,
                                removalEmail,
                                profile,
                                pendingEmailHelp,
                                removing,
                                removeCandidate,
                                completingDeviceAdd,
                            )
                        }
                        // Dividers go only between cards. With three accounts, lastIndex is 2, so
                        // dividers follow the cards at index 0 and 1.
                        if (index != accounts.value.lastIndex) {
                            Divider(modifier = Modifier.padding(vertical = 14.dp))
                        }
                    }
                    // Leaves space below the last card or button so the end of the scroll area
                    // does not touch the edge.
                    Spacer(Modifier.height(18.dp))
                }
            }
}
