package space.constellations.mesh

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/** Passphrase → key (PBKDF2) + AES‑GCM seal/open. */
object NodeCrypto {
    private val rng = SecureRandom()
    /**
     * The iteration count, key size and node-id salt together fix the derived key and its kid.
     * Changing any of them leaves existing sealed data unopenable. The same passphrase gives
     * different keys in different nodes.
     */
    private const val ITERATIONS = 200_000
    private const val KEY_BITS = 256

    /** Derive a 256-bit key from a node passphrase (key is NOT cached), salted with the node id. */
    fun deriveKey(nodeId: String, password: String): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), nodeId.toByteArray(Charsets.UTF_8), ITERATIONS, KEY_BITS))
            .encoded

    /** SHA-256(key) first 4 B, 8 hex: the key id of a node passphrase key. */
    fun kidOf(key: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(key).take(4).joinToString("") { "%02x".format(it) }

    private const val IV_BYTES = 12
    private const val TAG_BITS = 128

    /** Returns base64(iv + ciphertext), or null on failure. */
    fun seal(key: ByteArray, plaintext: String): String? = runCatching {
        // Each call uses a fresh random 12-byte nonce, because GCM must never reuse a nonce under
        // one key.
        val iv = ByteArray(IV_BYTES).also(rng::nextBytes)
        val c = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
        }
        // The output is the nonce followed by the ciphertext with its 16-byte tag appended. For
        // example, 5 UTF-8 bytes give 12+5+16 = 33 bytes, which is 44 Base64 characters.
        Base64.getEncoder().encodeToString(iv + c.doFinal(plaintext.toByteArray(Charsets.UTF_8)))
    }.getOrNull()

    /** Returns plaintext, or null if the key is wrong / data corrupt (GCM auth-fails). */
    fun open(key: ByteArray, blob: String): String? = runCatching {
        val all = Base64.getDecoder().decode(blob)
        // A blob no longer than the nonce holds no ciphertext. Any other malformed input throws
        // inside runCatching and also yields null.
        if (all.size <= IV_BYTES) return null
        val c = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, all.copyOfRange(0, IV_BYTES)))
        }
        String(c.doFinal(all.copyOfRange(IV_BYTES, all.size)), Charsets.UTF_8)
    }.getOrNull()

    /** Raw-byte seal/open (AES-GCM) for binary blobs, same nonce-prefix layout as seal/open. */
    fun sealBytes(key: ByteArray, plain: ByteArray): ByteArray? = runCatching {
        val iv = ByteArray(IV_BYTES).also(rng::nextBytes)
        val c = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
        }
        iv + c.doFinal(plain)
    }.getOrNull()

    /**
     * Expects the layout sealBytes produces. Returns null for a wrong key, a short blob or altered
     * bytes.
     */
    fun openBytes(key: ByteArray, blob: ByteArray): ByteArray? = runCatching {
        if (blob.size <= IV_BYTES) return null
        val c = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, blob.copyOfRange(0, IV_BYTES)))
        }
        c.doFinal(blob.copyOfRange(IV_BYTES, blob.size))
    }.getOrNull()
}
