/*
 * Loads the account's notifications from the server for this app's version code, then asks the
 * server to sync that version and shows the list it returns instead. One item is shown at a time,
 * with a position counter and a button to step forward. Loading, error and result are held in
 * Compose state, and the network work runs in a LaunchedEffect keyed on a request counter, so
 * bumping the counter repeats the whole load.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.pm.PackageInfoCompat
import com.solrodor.deepfakeapp.network.ApiClient
import com.solrodor.deepfakeapp.network.ProfileNotificationDto
import com.solrodor.deepfakeapp.network.ProfileResponse

/**
 * Notifications and open tasks of the account for this app version, one at a time with "→" to the
 * next. After they are read from the server, the app version is synced back.
 */
@Composable
fun NotificationsScreen(
    profile: ProfileResponse?,
    onBack: () -> Unit,
    onMenuClick: () -> Unit
) {
    val context = LocalContext.current
    val api = remember(context) { ApiClient.getApiService(context) }
    // Falls back to 0 if the package lookup throws; a long version code is narrowed with toInt.
    val versionCode = remember(context) {
        runCatching {
            PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0)).toInt()
        }.getOrDefault(0)
    }
    var notifications by remember { mutableStateOf<List<ProfileNotificationDto>>(emptyList()) }
    var currentIndex by remember { mutableIntStateOf(0) }
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // The only key of the LaunchedEffect below, so each increment cancels any running load and
    // starts a new one.
    var loadRequest by remember { mutableIntStateOf(0) }

    // Runs on first composition and again whenever loadRequest changes.
    LaunchedEffect(loadRequest) {
        isLoading = true
        errorMessage = null
        runCatching {
            val response = api.getProfileNotifications(versionCode)
            // error() throws, so the outer onFailure turns an unsuccessful response, with its HTTP
            // code, into errorMessage.
            if (!response.isSuccessful) error("טעינת ההתראות נכשלה (${response.code()})")
            // A missing body gives an empty list, which later renders as the empty card.
            notifications = response.body()?.notifications.orEmpty()
            currentIndex = 0
            // Sync failures and unsuccessful sync responses are swallowed, keeping the list from
            // the first call; only a successful body replaces it.
            runCatching {
                val synced = api.syncProfileNotifications(mapOf("current_version_code" to versionCode))
                if (synced.isSuccessful) {
                    synced.body()?.let { notifications = it.notifications }
                }
            }
        }.onFailure { errorMessage = it.message ?: "טעינת ההתראות נכשלה" }
        // Reached after both success and failure, so the spinner always clears.
        isLoading = false
    }

    ProfileAreaScaffold("התראות", profile, false, onBack, onMenuClick) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // getOrNull returns null for an empty list instead of throwing, which selects the
            // empty card.
            val current = notifications.getOrNull(currentIndex)
            // Loading is checked before error, and error before content, so stale items are hidden
            // during a reload or after a failure.
            when {
                isLoading -> CircularProgressIndicator()

                errorMessage != null -> {
                    Text(errorMessage.orEmpty())
                    Button(onClick = { loadRequest++ }, content = retryButtonContent)
                }

                current == null -> Card(modifier = Modifier.fillMaxWidth()) { emptyNotificationsContent() }

                else -> {
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                            Text(current.title.orEmpty(), fontWeight = FontWeight.Bold)
                            Text(current.message.orEmpty())
                        }
                    }
                    // One-based display: index 0 of three items shows "1/3".
                    Text("${currentIndex + 1}/${notifications.size}")
                    // For three items lastIndex is 2, so the button disappears at "3/3"; there is
                    // no way back.
                    if (currentIndex < notifications.lastIndex) {
                        OutlinedButton(onClick = { currentIndex++ }, content = nextButtonContent)
                    }
                }
            }
        }
    }
}
