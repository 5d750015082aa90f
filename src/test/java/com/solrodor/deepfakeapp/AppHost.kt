package com.solrodor.deepfakeapp

import com.solrodor.deepfakeapp.stubs.BackendState
import com.solrodor.deepfakeapp.stubs.BackendStub
import com.solrodor.deepfakeapp.stubs.FakeAndroidKeyStoreProvider
import org.junit.rules.ExternalResource

/**
 * The host's part of a run: the key-store stand-in, the backend stand-in on 127.0.0.1 and the
 * address setting that points the app at it. Order it before the rule that launches the activity.
 */
class AppHost : ExternalResource() {
    val state = BackendState()
    val backend = BackendStub()

    override fun before() {
        FakeAndroidKeyStoreProvider.install()
        System.setProperty("deepfakeapp.api.base_url", backend.start())
    }

    override fun after() = backend.stop()
}
