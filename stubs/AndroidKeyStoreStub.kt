// Stands in for the device's Android Keystore ("AndroidKeyStore" provider), which Robolectric lacks.
package stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Base64
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * A plain in-memory keystore: `KeyStore.getInstance("AndroidKeyStore")` holds AES secret keys by alias and
 * `KeyGenerator.getInstance("AES", "AndroidKeyStore")`, initialised with a KeyGenParameterSpec, makes a
 * 256-bit key and stores it under the spec's alias. Keys are plain SecretKeySpec("AES"), so the JDK's
 * own Cipher ("AES/GCM/NoPadding") takes them. As on a device, keys outlive the app process: they are kept
 * for the whole JVM as plain text system properties, which every Robolectric sandbox (class loader) sees
 * alike; [clear] forgets them.
 */
object AndroidKeyStoreStub {
    const val NAME = "AndroidKeyStore"
    private const val PREFIX = "stubs.AndroidKeyStoreStub.key."

    private class Entry(val material: ByteArray, val created: Long)

    /** An entry is stored as "<creation millis>:<base64 key>" under PREFIX + alias. */
    private fun entry(alias: String): Entry? = System.getProperty(PREFIX + alias)?.split(':')?.takeIf { it.size == 2 }
        ?.let { Entry(Base64.getDecoder().decode(it[1]), it[0].toLong()) }
    private fun store(alias: String, material: ByteArray) {
        System.setProperty(PREFIX + alias, "${System.currentTimeMillis()}:${Base64.getEncoder().encodeToString(material)}")
    }
    private fun remove(alias: String) { System.clearProperty(PREFIX + alias) }
    private fun names(): List<String> = System.getProperties().stringPropertyNames().filter { it.startsWith(PREFIX) }
        .map { it.removePrefix(PREFIX) }.sorted()

    /** Registers the provider (replacing one registered earlier, e.g. from another class loader). */
    @JvmStatic @Synchronized
    fun install() {
        Security.removeProvider(NAME)
        Security.addProvider(StubProvider())
    }

    private class StubProvider : Provider(NAME, "1.0", "In-memory stand-in for the Android Keystore") {
        init {
            putService(Made(this, "KeyStore", NAME) { Store() })
            putService(Made(this, "KeyGenerator", "AES") { Generator() })
        }
    }

    /** A service that builds its engine directly, with no class lookup by name. */
    private class Made(provider: Provider, type: String, algorithm: String, val make: () -> Any) :
        Provider.Service(provider, type, algorithm, "stubs.AndroidKeyStoreStub\$$type", null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }

    private class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entry(alias)?.let { SecretKeySpec(it.material, "AES") }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = entry(alias)?.let { Date(it.created) }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            require(key is SecretKey && key.encoded != null) { "Only secret keys are supported" }
            store(alias, key.encoded)
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = store(alias, key)
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException("No certificates")
        override fun engineDeleteEntry(alias: String) = remove(alias)
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(names())
        override fun engineContainsAlias(alias: String) = entry(alias) != null
        override fun engineSize() = names().size
        override fun engineIsKeyEntry(alias: String) = entry(alias) != null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
    }

    private class Generator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) { random?.let { this.random = it } }
        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw java.security.InvalidParameterException("Initialise with a KeyGenParameterSpec naming the key alias")

        /** Reads the alias (and key size) of android.security.keystore.KeyGenParameterSpec by reflection. */
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            val name = try { spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as? String } catch (_: Exception) { null }
            if (name.isNullOrEmpty()) throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec with an alias required")
            val size = try { spec.javaClass.getMethod("getKeySize").invoke(spec) as? Int } catch (_: Exception) { null }
            bits = if (size != null && size in setOf(128, 192, 256)) size else 256
            alias = name
            random?.let { this.random = it }
        }

        override fun engineGenerateKey(): SecretKey {
            val name = alias ?: throw IllegalStateException("KeyGenerator not initialised with a KeyGenParameterSpec")
            val material = ByteArray(bits / 8).also(random::nextBytes)
            store(name, material)
            return SecretKeySpec(material, "AES")
        }
    }
}
