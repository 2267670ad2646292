// A plain stand-in for the Android keystore, which Robolectric doesn't have: a JCA provider named
// "AndroidKeyStore" with an in-memory KeyStore and an AES KeyGenerator that takes the
// KeyGenParameterSpec, enough for TokenStore's MasterKey and EncryptedSharedPreferences.
package com.pelbero.android.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class StandInAndroidKeyStore : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the Android keystore") {
    init {
        putService(ServiceOf(this, "KeyStore", "AndroidKeyStore", MemoryKeyStoreSpi::class.java.name) { MemoryKeyStoreSpi() })
        putService(ServiceOf(this, "KeyGenerator", "AES", SpecAesKeyGenerator::class.java.name) { SpecAesKeyGenerator() })
    }

    // Creates the SPI directly, so the JCA needn't load it by name through another class loader.
    private class ServiceOf(
        provider: Provider,
        type: String,
        algorithm: String,
        className: String,
        private val create: () -> Any,
    ) : Service(provider, type, algorithm, className, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = create()
    }

    private class MemoryKeyStoreSpi : KeyStoreSpi() {
        /**
         * Returns the raw SecretKeySpec, whose getEncoded exposes the key bytes, whereas Android
         * keystore keys never yield their key material.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = storedKeys[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = storedKeys[alias]?.created
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            storedKeys[alias] = StoredKey(key as SecretKey, Date())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
            storedKeys[alias] = StoredKey(SecretKeySpec(key, "AES"), Date())
        }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
            throw UnsupportedOperationException("The stand-in keystore holds secret keys only")
        }
        override fun engineDeleteEntry(alias: String) { storedKeys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(storedKeys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = storedKeys.containsKey(alias)
        override fun engineSize(): Int = storedKeys.size
        override fun engineIsKeyEntry(alias: String): Boolean = storedKeys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    private class SpecAesKeyGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var keySize = 256
        private var random: SecureRandom = SecureRandom()

        override fun engineInit(random: SecureRandom?) { random?.let { this.random = it } }
        override fun engineInit(keysize: Int, random: SecureRandom?) {
            keySize = keysize
            engineInit(random)
        }

        // The spec class belongs to whichever Robolectric sandbox made it, so its getters are
        // read by reflection rather than through a cast to this class loader's copy.
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            alias = spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String
            val size = spec.javaClass.getMethod("getKeySize").invoke(spec) as Int
            if (size > 0) keySize = size
            engineInit(random)
        }

        override fun engineGenerateKey(): SecretKey {
            val key = SecretKeySpec(ByteArray(keySize / 8).also(random::nextBytes), "AES")
            alias?.let { storedKeys[it] = StoredKey(key, Date()) }
            return key
        }
    }

    private class StoredKey(val key: SecretKey, val created: Date)

    companion object {
        /**
         * Keys live only in this JVM's memory and are shared by every instance, whereas the
         * Android keystore keeps an app's keys on the device across restarts.
         */
        private val storedKeys = ConcurrentHashMap<String, StoredKey>()

        /**
         * Installs the provider once per JVM; java.security.Security is shared by every sandbox,
         * so it must run before the app's TokenStore is built (before Application.onCreate).
         */
        @JvmStatic
        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(StandInAndroidKeyStore())
        }
    }
}
