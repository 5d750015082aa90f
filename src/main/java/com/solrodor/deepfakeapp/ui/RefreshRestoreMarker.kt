package com.solrodor.deepfakeapp.ui

import android.content.Context

import com.solrodor.deepfakeapp.RestoreReenrollmentManager

/**
 * Refreshes the restore marker only if authenticated, forcing the refresh.
 */
internal suspend fun refreshRestoreMarker(
    context: Context
) {
    RestoreReenrollmentManager.refreshRestoreMarkerIfAuthenticated(
        context,
        force = true
    )
}
