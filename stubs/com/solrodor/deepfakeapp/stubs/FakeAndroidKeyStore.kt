// Stand-in for Android's "AndroidKeyStore" JCA provider, which the JVM under Robolectric lacks.
// In memory: the AES keys that security-crypto's MasterKey creates, and the EC key pairs that
// CryptoManager and BiometricLoginManager create from a KeyGenParameterSpec, load and sign with.
// A key pair's public key is served through a minimal certificate, as the real key store does.
// Call FakeAndroidKeyStoreProvider.install() before the app touches the key store.
package com.solrodor.deepfakeapp.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class FakeAndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "test-only in-memory AndroidKeyStore") {
    init {
        put("KeyStore.AndroidKeyStore", FakeKeyStore::class.java.name)
        put("KeyGenerator.AES", FakeAesKeyGenerator::class.java.name)
        put("KeyPairGenerator.EC", FakeEcKeyPairGenerator::class.java.name)
    }

    companion object {
        /** alias -> a SecretKey or a KeyPair */
        val entries = ConcurrentHashMap<String, Any>()

        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(FakeAndroidKeyStoreProvider())
        }
    }
}

/** The certificate the key store hands out for a key pair; only its public key is used. */
class FakeKeyStoreCertificate(private val key: PublicKey) : Certificate("X.509") {
    override fun getEncoded(): ByteArray = key.encoded
    /**
     * Any key passes here, whereas a real certificate's verify throws when its signature does not
     * check out.
     */
    override fun verify(key: PublicKey?) {}
    override fun verify(key: PublicKey?, sigProvider: String?) {}
    override fun toString(): String = "FakeKeyStoreCertificate(${key.algorithm})"
    override fun getPublicKey(): PublicKey = key
}

class FakeKeyStore : KeyStoreSpi() {
    private val entries get() = FakeAndroidKeyStoreProvider.entries
    override fun engineGetKey(alias: String, password: CharArray?): Key? =
        when (val entry = entries[alias]) {
            is SecretKey -> entry
            is KeyPair -> entry.private
            else -> null
        }
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
        engineGetCertificate(alias)?.let { arrayOf(it) }
    override fun engineGetCertificate(alias: String): Certificate? =
        (entries[alias] as? KeyPair)?.let { FakeKeyStoreCertificate(it.public) }
    /**
     * This gives the time of the call, not the key's creation time that the real key store
     * returns.
     */
    override fun engineGetCreationDate(alias: String): Date? = if (entries.containsKey(alias)) Date() else null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        entries[alias] = when (key) {
            is SecretKey -> key
            is PrivateKey -> KeyPair(chain!!.first().publicKey, key)
            else -> throw UnsupportedOperationException()
        }
    }
    override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
    override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
    override fun engineSize() = entries.size
    override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String?) = false
    override fun engineGetCertificateAlias(cert: Certificate?): String? =
        entries.entries.firstOrNull { (it.value as? KeyPair)?.public == cert?.publicKey }?.key
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
}

class FakeAesKeyGenerator : KeyGeneratorSpi() {
    private var alias = "default"
    private var size = 256
    override fun engineInit(random: SecureRandom?) {}
    override fun engineInit(keysize: Int, random: SecureRandom?) { size = keysize }
    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
        val spec = params as KeyGenParameterSpec
        alias = spec.keystoreAlias
        if (spec.keySize > 0) size = spec.keySize
    }
    /**
     * The key comes from SunJCE, so its encoded bytes can be read, whereas Android Keystore keys
     * return null from getEncoded.
     */
    override fun engineGenerateKey(): SecretKey =
        KeyGenerator.getInstance("AES", "SunJCE").apply { init(size) }.generateKey()
            .also { FakeAndroidKeyStoreProvider.entries[alias] = it }
}

/** EC key pairs made by the JVM's first EC provider and kept under the spec's alias. */
class FakeEcKeyPairGenerator : KeyPairGeneratorSpi() {
    private var alias = "default"
    private var curve: AlgorithmParameterSpec = ECGenParameterSpec("secp256r1")
    override fun initialize(keysize: Int, random: SecureRandom?) {
        // Any size but 384 gives P-256, whereas the real generator also makes 224- and 521-bit
        // curves.
        curve = ECGenParameterSpec(if (keysize == 384) "secp384r1" else "secp256r1")
    }
    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
        // Only the alias and curve are read, so the spec's purposes, digests and
        // user-authentication rules are never enforced, as the real key store would enforce them.
        val spec = params as KeyGenParameterSpec
        alias = spec.keystoreAlias
        spec.algorithmParameterSpec?.let { curve = it }
    }
    override fun generateKeyPair(): KeyPair =
        KeyPairGenerator.getInstance("EC", Security.getProviders("KeyPairGenerator.EC").first { it.name != "AndroidKeyStore" }).apply { initialize(curve) }.generateKeyPair()
            .also { FakeAndroidKeyStoreProvider.entries[alias] = it }
}
