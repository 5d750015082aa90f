/*
 * Draws the confirm row for removing an approved device from a WhatsApp account: a cancel button
 * that clears the pending removal candidate, and a remove button whose click handler comes from
 * WhatsAppApprovedDeviceRemoveClick, built from the same state holders. Both buttons read the
 * removing flag, so they are disabled together while a removal is running.
 * ApprovedDeviceRemoveLabel draws the remove button's label from that same flag.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.solrodor.deepfakeapp.network.ApiService
import com.solrodor.deepfakeapp.network.ProfileResponse
import com.solrodor.deepfakeapp.network.WhatsAppAccountDeviceDto
import com.solrodor.deepfakeapp.network.WhatsAppAccountDto
import kotlinx.coroutines.CoroutineScope

/**
 * Most parameters are MutableState holders rather than plain values. The click handler therefore
 * gets the caller's own holders, and anything it writes is seen by the caller.
 */
@Composable
private fun ApprovedDeviceActionsRow(
    account: WhatsAppAccountDto,
    device: WhatsAppAccountDeviceDto,
    accounts: MutableState<List<WhatsAppAccountDto>>,
    profile: ProfileResponse?,
    api: ApiService,
    loading: MutableState<Boolean>,
    removing: MutableState<Boolean>,
    removalEmail: MutableState<String>,
    successTitle: MutableState<String?>,
    successMessage: MutableState<String?>,
    removeCandidate: MutableState<Pair<WhatsAppAccountDto, WhatsAppAccountDeviceDto>?>,
    scope: CoroutineScope,
    errorMessage: MutableState<String?>,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Setting removeCandidate to null is the whole cancel action; no request is sent to the
        // api.
        OutlinedButton(
            onClick = { removeCandidate.value = null },
            enabled = removing.value.not(),
        ) {
            // The label is the Hebrew word for cancel. A single line with an ellipsis keeps the
            // button one line tall when the row is narrow.
            Text(
                "ביטול",
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.width(10.dp))
        // The handler is rebuilt on each recomposition. The state holders are passed as objects,
        // but profile is a plain value, so the handler holds the profile from the latest
        // composition.
        Button(
            onClick = WhatsAppApprovedDeviceRemoveClick(
                scope,
                api,
                account,
                device,
                removing,
                errorMessage,
                removalEmail,
                profile,
                removeCandidate,
                successTitle,
                successMessage,
                loading,
                accounts,
            ),
            enabled = removing.value.not(),
        ) {
            ApprovedDeviceRemoveLabel(removing)
        }
    }
}
