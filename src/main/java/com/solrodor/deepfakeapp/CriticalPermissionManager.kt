package com.solrodor.deepfakeapp

import android.app.role.RoleManager
import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat

/**
 * The requirements without which calls cannot be verified: the call-screening and
 * call-redirection roles, notification access (WhatsApp calls) and drawing over other apps.
 */
object CriticalPermissionManager {
    fun allCriticalRequirementsGranted(context: Context): Boolean {
        val appContext = context.applicationContext
        val rolesHeld = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            appContext.getSystemService(RoleManager::class.java)!!.let { roleManager ->
                roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING) &&
                    roleManager.isRoleHeld(RoleManager.ROLE_CALL_REDIRECTION)
            }
        return rolesHeld &&
            NotificationManagerCompat.getEnabledListenerPackages(appContext).contains(appContext.packageName) &&
            Settings.canDrawOverlays(appContext)
    }
}
