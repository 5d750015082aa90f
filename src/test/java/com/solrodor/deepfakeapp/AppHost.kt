package com.solrodor.deepfakeapp

import android.provider.Settings
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.solrodor.deepfakeapp.stubs.BackendState
import com.solrodor.deepfakeapp.stubs.BackendStub
import com.solrodor.deepfakeapp.stubs.FakeAndroidKeyStoreProvider
import com.solrodor.deepfakeapp.stubs.callRoutes
import com.solrodor.deepfakeapp.stubs.deviceRoutes
import com.solrodor.deepfakeapp.stubs.loginRoutes
import com.solrodor.deepfakeapp.stubs.myPhonesRoutes
import com.solrodor.deepfakeapp.stubs.profileRoutes
import com.solrodor.deepfakeapp.stubs.registrationRoutes
import com.solrodor.deepfakeapp.stubs.whatsAppRoutes
import org.junit.rules.ExternalResource

/**
 * The host's part of a run: the key-store stand-in, the backend stand-in on 127.0.0.1 (with every
 * feature's routes) and the address setting that points the app at it. Order it before the rule
 * that launches the activity. [first] registers a test's own answers ahead of the feature routes
 * (the first route that matches answers).
 */
class AppHost(first: BackendStub.(BackendState) -> Unit = {}) : ExternalResource() {
    val state = BackendState()
    val backend = BackendStub().apply { first(state) }
    val login = backend.loginRoutes(state)
    val devices = backend.deviceRoutes(state)
    val phones = backend.myPhonesRoutes(state)
    val registration = backend.registrationRoutes(state, login)
    val whatsApp = backend.whatsAppRoutes(state)
    val profile = backend.profileRoutes(state)

    init { backend.callRoutes(state, devices) }

    override fun before() {
        FakeAndroidKeyStoreProvider.install()
        // Robolectric makes a new Application for each test, but lifecycle's
        // AndroidViewModelFactory keeps the first one in a static: view models (and the API clients
        // they build) would get an earlier test's application, session and server. Drop it.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        val resolver = ApplicationProvider.getApplicationContext<android.content.Context>().contentResolver
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "5f3c2a1b9d8e7f60")
        // No notification access yet. Set, not left unset: NotificationManagerCompat keeps the last
        // list it read in a static and reads an unset value as "no change".
        Settings.Secure.putString(resolver, "enabled_notification_listeners", "")
        System.setProperty("deepfakeapp.api.base_url", backend.start())
    }

    override fun after() = backend.stop()
}
