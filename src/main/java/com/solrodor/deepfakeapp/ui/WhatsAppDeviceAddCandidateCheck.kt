/*
 * Click action for linking this device to a WhatsApp account; it checks conditions in order and
 * records the outcome in shared state. If WhatsApp is missing it sets one error, and if there are
 * no candidates it sets another. Exactly one candidate goes straight into addCandidate, and two or
 * more raise the selection flag.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.solrodor.deepfakeapp.WhatsAppVerificationMessage
import com.solrodor.deepfakeapp.network.WhatsAppAccountDto

private class WhatsAppDeviceAddCandidateCheck(
    private val context: Context,
    private val deviceAddCandidates: List<WhatsAppAccountDto>,
    private val errorMessage: MutableState<String?>,
    private val addCandidate: MutableState<WhatsAppAccountDto?>,
    private val showDeviceAddSelection: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        when {
            // The install check comes first, so a device without WhatsApp reports that error even
            // when the candidate list is also empty.
            !WhatsAppVerificationMessage.isWhatsAppInstalled(context) ->
                errorMessage.value = "לא ניתן למצוא את אפליקציית וואטסאפ במכשיר"
            deviceAddCandidates.isEmpty() ->
                errorMessage.value =
                    "כל חשבונות ה\u05beWhatsApp במכשיר זה מקושרים. אם ברצונך לקשר את המכשיר לחשבון WhatsApp נוסף, יש להוסיף תחילה את חשבון ה\u05beWhatsApp החדש למכשיר"
            deviceAddCandidates.size == 1 -> addCandidate.value = deviceAddCandidates.first()
            else -> showDeviceAddSelection.value = true
        }
    }
}
