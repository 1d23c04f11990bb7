package space.constellations.mesh

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import net.i2p.crypto.eddsa.EdDSAEngine
import net.i2p.crypto.eddsa.EdDSAPrivateKey
import net.i2p.crypto.eddsa.EdDSAPublicKey
import net.i2p.crypto.eddsa.KeyPairGenerator
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable
import net.i2p.crypto.eddsa.spec.EdDSAPrivateKeySpec
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec
import space.constellations.R

/**
 * The phone's cryptographic identity: an Ed25519 keypair whose seed is kept in shared preferences.
 * Signing with the device key goes through [sign].
 */
object Identity {
    private val spec = EdDSANamedCurveTable.getByName("Ed25519")
    private var seedBytes: ByteArray? = null
    private var priv: EdDSAPrivateKey? = null
    @Volatile var publicKeyB64: String = ""
        private set
    /** Stable, human-friendly device id derived from the seed: sha256(seed)[:16] hex (32 chars). */
    @Volatile var deviceId: String = ""
        private set

    private var words: List<String> = emptyList()
    @Volatile private var wordErr = ""

    fun init(context: Context) {
        // The wordlist is retried on every init until exactly 2048 words load; a failure goes into
        // wordErr instead of being thrown, so the keypair still loads and only the phrase is
        // unavailable.
        if (words.size != 2048) {
            val r = runCatching {
                context.applicationContext.resources.openRawResource(R.raw.bip39_en)
                    .bufferedReader().use { it.readLines() }.map { it.trim() }.filter { it.isNotEmpty() }
            }
            r.exceptionOrNull()?.let { wordErr = it.javaClass.simpleName + ": " + (it.message ?: "") }
            words = r.getOrElse { emptyList() }
            if (words.size != 2048 && wordErr.isEmpty()) wordErr = "wordlist has ${words.size} entries"
        }
        // Already loaded: only re-feed the seed to DmCrypto. restoreFromPhrase clears these fields
        // so this shortcut is skipped and the keys are re-derived.
        if (priv != null && seedBytes != null && deviceId.isNotEmpty()) { DmCrypto.init(seedBytes); return }
        val p = context.applicationContext.getSharedPreferences("constellations", Context.MODE_PRIVATE)
        val seedStr = p.getString("idSeed", null)
        val s = seedStr?.let { Base64.decode(it, Base64.NO_WRAP) } ?: run {
            // generate a fresh seed via JCA, then persist the 32-byte seed for deterministic reload
            val kp = KeyPairGenerator().generateKeyPair()
            val seed = (kp.private as EdDSAPrivateKey).seed
            // Every later launch rebuilds the keypair from this stored 32-byte seed, so the same
            // seed always gives the same publicKeyB64 and deviceId.
            p.edit().putString("idSeed", Base64.encodeToString(seed, Base64.NO_WRAP)).apply()
            seed
        }
        seedBytes = s
        priv = EdDSAPrivateKey(EdDSAPrivateKeySpec(s, spec))
        val pub = EdDSAPublicKey(EdDSAPublicKeySpec((priv as EdDSAPrivateKey).a, spec))
        publicKeyB64 = Base64.encodeToString(pub.abyte, Base64.NO_WRAP)
        // The first 16 digest bytes become lowercase hex, e.g. bytes 0x0a 0xff give "0aff", for 32
        // chars in all.
        deviceId = MessageDigest.getInstance("SHA-256").digest(s)
            .take(16).joinToString("") { "%02x".format(it) }
        DmCrypto.init(s)
    }

    /** Diagnostic describing why the recovery phrase may be unavailable. */
    fun phraseStatus(): String = when {
        seedBytes == null -> "no seed loaded"
        seedBytes!!.size != 32 -> "seed is ${seedBytes!!.size} bytes (expected 32)"
        words.size != 2048 -> "wordlist not loaded (${words.size}/2048) $wordErr"
        recoveryPhrase().isNotEmpty() -> "ok"
        else -> "encode failed"
    }

    /** The recovery phrase encoding the identity seed, or empty if it cannot be produced. */
    fun recoveryPhrase(): String = seedBytes?.let { Bip39.encode(it, words) } ?: ""

    /** Inverse: a phrase to its seed, or null if the phrase is invalid. */
    @Throws(java.security.NoSuchAlgorithmException::class)
    fun phraseToSeed(phrase: String): ByteArray? = Bip39.decode(phrase, words)

    /**
     * Restore this device's identity from a recovery phrase: overwrite the stored seed, drop the
     * in-memory keys, then [init] re-derives the deterministic Ed25519 keypair + deviceId from the
     * restored seed. Returns false if the phrase is invalid.
     */
    fun restoreFromPhrase(context: Context, phrase: String): Boolean {
        val seed = phraseToSeed(phrase) ?: return false
        // Clearing these defeats init's early return; until init finishes, publicKeyB64 and
        // deviceId read as empty.
        priv = null; seedBytes = null; publicKeyB64 = ""; deviceId = ""
        // Same derivation as deviceId in init; keep both in step.
        val newId = MessageDigest.getInstance("SHA-256").digest(seed).take(16).joinToString("") { "%02x".format(it) }
        // apply() updates the in-memory preferences at once, so the init below already reads the
        // restored seed.
        context.applicationContext.getSharedPreferences("constellations", Context.MODE_PRIVATE).edit()
            .putString("idSeed", Base64.encodeToString(seed, Base64.NO_WRAP))
            .putString("deviceId", newId)
            .apply()
        init(context)
        return true
    }

    /** sign `data` with the device key; returns signature as base64 (no-wrap), "" on failure. */
    fun sign(data: ByteArray): String = runCatching {
        val sig = EdDSAEngine(MessageDigest.getInstance(spec.hashAlgorithm))
        // With no key loaded (init not yet run) this throws and sign returns "".
        sig.initSign(priv)
        sig.update(data)
        Base64.encodeToString(sig.sign(), Base64.NO_WRAP)
    }.getOrDefault("")

    /** verify an Ed25519 signature (base64) over `data` by `pubB64` (base64). */
    fun verify(pubB64: String, data: ByteArray, sigB64: String): Boolean = runCatching {
        // A malformed base64 string, a wrong-length key or a bad signature yields false, never an
        // exception.
        val pub = EdDSAPublicKey(EdDSAPublicKeySpec(Base64.decode(pubB64, Base64.NO_WRAP), spec))
        val v = EdDSAEngine(MessageDigest.getInstance(spec.hashAlgorithm))
        v.initVerify(pub)
        v.update(data)
        v.verify(Base64.decode(sigB64, Base64.NO_WRAP))
    }.getOrDefault(false)

    /** the key fingerprint from the public key (sha-256 → first 8 bytes hex, in groups of 4). */
    fun fingerprint(pubB64: String): String = runCatching {
        // 8 bytes become 16 hex chars in four groups, e.g. "1a2b 3c4d 5e6f 7081"; undecodable
        // input gives "—".
        MessageDigest.getInstance("SHA-256").digest(Base64.decode(pubB64, Base64.NO_WRAP))
            .take(8).joinToString("") { "%02x".format(it) }.chunked(4).joinToString(" ")
    }.getOrDefault("—")
}
