package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.solrodor.deepfakeapp.network.ProfileResponse

/**
 * Preference file names are persisted storage keys; renaming them orphans previously saved
 * enrollment or device-add state.
 */
private const val WHATSAPP_ENROLLMENT_PREFS = "verifro_whatsapp_enrollment"
private const val WHATSAPP_DEVICE_ADD_PREFS = "verifro_whatsapp_device_add"

// Maximum time to wait for the enrollment verification.
private const val WHATSAPP_ENROLLMENT_VERIFICATION_TIMEOUT_MS = 20_000L

// Maximum time to wait for the device-add verification.
private const val WHATSAPP_DEVICE_ADD_VERIFICATION_TIMEOUT_MS = 20_000L
/**
 * Log tag for WhatsApp verification messages.
 */
private const val WHATSAPP_VERIFY_LOG_TAG = "VeriFroWhatsAppVerify"

/**
 * WhatsApp menu inside the profile area scaffold; its content is laid out right to left.
 */
@Composable
fun WhatsAppMenuScreen(
    response: ProfileResponse?,
    onBack: () -> Unit,
    onExitClick: () -> Unit,
    onAccountDetailsClick: () -> Unit,
    onApprovedDevicesClick: () -> Unit
) {
    // Arguments after the title are positional, so their order must match ProfileAreaScaffold's
    // parameters; zero content padding lets the menu rows run to the scaffold edges.
    ProfileAreaScaffold(
        "וואטסאפ",
        response,
        false,
        onBack,
        null,
        onExitClick,
        contentPadding = PaddingValues(0.dp)
    ) {
        // Forces right-to-left layout only for the menu body, so the scaffold's own header and
        // back/exit controls keep the direction inherited from the caller.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            WhatsAppMenuScreenContent(
                onAccountDetailsClick = onAccountDetailsClick,
                onApprovedDevicesClick = onApprovedDevicesClick
            )
        }
    }
}
