/*
 * Shows which of four call-verification requirements the app holds, and lets the user open the
 * settings screen for each one that is missing. Each PermissionStatusItem pairs a grant check with
 * a builder for the settings intent. The screen splits the fixed list into missing and granted
 * items. Missing items come first, each with a button that launches its intent, and granted items
 * follow with a tick. A lifecycle observer bumps a counter on every resume, and that counter keys
 * the remembered missing list, so returning from a settings screen runs every check again. A
 * launch that throws raises a flag that shows an explanatory dialog.
 */
package com.solrodor.deepfakeapp.ui

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.solrodor.deepfakeapp.network.ProfileResponse

/**
 * One requirement of call verification: its name, whether it is granted, and the settings screen
 * that grants it.
 */
private class PermissionStatusItem(
    val title: String,
    val isGranted: (Context) -> Boolean,
    val settingsIntent: (Context) -> Intent
)

/**
 * Below API 29 (Q) the role is reported as held. The short-circuit means RoleManager is only
 * looked up on Q and above, and a null service counts as not held.
 */
private fun isRoleHeld(context: Context, role: String): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
        context.getSystemService(RoleManager::class.java)?.isRoleHeld(role) == true

/**
 * The order here sets the row order in both the missing and granted lists. On pre-Q devices the
 * two role items always pass their check, so their intent builders are reached only on Q and
 * above. The overlay intent carries a package URI so it targets this app's own entry.
 */
private val permissionStatusItems = listOf(
    PermissionStatusItem(
        "גישה להתראות",
        { NotificationManagerCompat.getEnabledListenerPackages(it).contains(it.packageName) },
        { Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS) }
    ),
    PermissionStatusItem(
        "הצגה מעל אפליקציות אחרות",
        { Settings.canDrawOverlays(it) },
        { Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${it.packageName}")) }
    ),
    PermissionStatusItem(
        "סינון שיחות",
        { isRoleHeld(it, RoleManager.ROLE_CALL_SCREENING) },
        { it.getSystemService(RoleManager::class.java)!!.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING) }
    ),
    PermissionStatusItem(
        "ניתוב שיחות יוצאות",
        { isRoleHeld(it, RoleManager.ROLE_CALL_REDIRECTION) },
        { it.getSystemService(RoleManager::class.java)!!.createRequestRoleIntent(RoleManager.ROLE_CALL_REDIRECTION) }
    )
)

/**
 * Permissions status: which requirements are granted and which are missing, each missing one with
 * "לעדכון" opening its settings. The list is read again whenever the app returns to the front.
 */
@Composable
fun PermissionsStatusScreen(
    profile: ProfileResponse?,
    onBack: () -> Unit,
    onMenuClick: () -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Used only as a remember key: each increment forces the permission checks to run again.
    var refreshCount by remember { mutableIntStateOf(0) }
    var showOpenFailedDialog by remember { mutableStateOf(false) }

    // Keyed on the owner so the observer moves if the owner changes, and removed on dispose. A
    // newly added observer is brought up to the current state, so an already resumed owner
    // triggers one ON_RESUME and an increment right away.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refreshCount++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // The checks run only when refreshCount changes, not on every recomposition. Example: if only
    // the overlay check fails, missing holds that one item and granted holds the other three.
    val missing = remember(refreshCount) { permissionStatusItems.filterNot { it.isGranted(context) } }
    // Subtracting a set keeps the declaration order of the remaining items. Items match by
    // instance, which works because both lists come from the same fixed list.
    val granted = permissionStatusItems - missing.toSet()

    ProfileAreaScaffold("מצב הרשאות", profile, false, onBack, onMenuClick) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The error-coloured card and the per-item buttons appear only when at least one
            // requirement is missing.
            if (missing.isEmpty()) {
                Card(modifier = Modifier.fillMaxWidth()) { AllPermissionsGrantedCardContent() }
            } else {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
                ) { MissingPermissionsCardContent() }
                missing.forEach { item ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("✗ ${item.title}")
                        // Any exception thrown while building or starting the intent is caught and
                        // turned into the failure dialog instead of a crash.
                        Button(
                            onClick = {
                                runCatching { context.startActivity(item.settingsIntent(context)) }
                                    .onFailure { showOpenFailedDialog = true }
                            },
                            content = OpenPermissionSettingsButtonLabel
                        )
                    }
                }
            }
            // Granted items are listed in both branches, after any missing ones.
            granted.forEach { item -> Text("✓ ${item.title}") }
        }
    }

    // Both the dismiss request and the confirm button clear the flag, which closes the dialog.
    if (showOpenFailedDialog) {
        AlertDialog(
            onDismissRequest = { showOpenFailedDialog = false },
            confirmButton = { TextButton(onClick = { showOpenFailedDialog = false }, content = OpenSettingsFailedConfirmButtonLabel) },
            title = OpenSettingsFailedDialogTitle,
            text = { Text("יש לפתוח את הגדרות המכשיר ולתת לוריפרו את ההרשאה באופן ידני.") }
        )
    }
}
