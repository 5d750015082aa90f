package com.solrodor.deepfakeapp.ui

import android.content.Context

import com.solrodor.deepfakeapp.RestoreReenrollmentManager

/**
 * Refreshes the restore marker only if authenticated, also notifying the main screen.
 */
internal suspend fun refreshRestoreMarker(
    context: Context
) {
    RestoreReenrollmentManager.refreshRestoreMarkerIfAuthenticated(
        context,
        notifyMainActive = true
    )
}
