package com.solrodor.deepfakeapp.calls

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.solrodor.deepfakeapp.AppHost
import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import com.solrodor.deepfakeapp.security.CryptoManager
import com.solrodor.deepfakeapp.stubs.BackendState
import com.solrodor.deepfakeapp.stubs.PhoneStandIns
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The re-enrolment notice a call brings, and its 12 h reminder. */
@RunWith(RobolectricTestRunner::class)
class CallReenrollmentTest {
    @get:Rule val host = AppHost()

    /**
     * Returns f's first non-null result. It tries seconds × 10 times, 100 ms apart (20 s gives 200
     * tries), then throws AssertionError naming what.
     */
    private fun <T> waitFor(what: String, seconds: Int = 20, f: () -> T?): T {
        repeat(seconds * 10) {
            f()?.let { return it }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        throw AssertionError("timeout: $what")
    }

    @Test fun reenrollmentNoticeOpensItsLinkAndTheReminderPostsItAgain() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "android-id-1")
        // The notices are only looked for among posted notifications, so posting is allowed first.
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        CryptoManager.generateKeyPairIfNeeded()
        val deviceId = DeviceIdentityProvider.getOrCreateDeviceId(ctx)
        host.state.accounts["u1"] = BackendState.Account("u1", "a@x.com", "p", phones = mutableListOf("+972501111111"))
        // The account knows this phone under a key it no longer holds (the app was installed again).
        host.state.devices[deviceId] = BackendState.Device(deviceId, "u1", "stale-key")

        PhoneStandIns.placeCellularCall(ctx, "0505555555")
        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        // Yields null until a notice with a content intent and a matching title appears, so
        // waitFor keeps polling.
        val reenrollment = { shadowOf(nm).allNotifications.firstOrNull { it.contentIntent != null && "הפעלה מחדש" in it.extras.getCharSequence("android.title").toString() } }
        val notice = waitFor("re-enrolment notice", f = reenrollment)
        val link = shadowOf(notice.contentIntent).savedIntent.data.toString()
        val requestId = host.state.reenrollmentRequests.getValue(deviceId)
        assertTrue(link, link.startsWith("verifro://reenrollment?reenrollment_request_id=$requestId"))

        // Clearing the first notice means the later wait only passes on a notice posted again by
        // the alarm.
        nm.cancelAll()
        val alarm = shadowOf(ctx.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        // 11 × 3,600,000 = 39,600,000 ms: the reminder must lie over 11 h ahead.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() > 11 * 3600_000L)
        // Fires the alarm's PendingIntent directly instead of moving the clock.
        alarm.operation!!.send()
        waitFor("reminder notice", 5, reenrollment)
    }
}
