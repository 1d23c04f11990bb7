package space.constellations.mesh

import java.math.BigInteger
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.spec.NamedParameterSpec
import java.security.spec.XECPrivateKeySpec
import java.security.spec.XECPublicKeySpec
import java.util.Base64
import javax.crypto.KeyAgreement

/**
 * Whisper keys: an X25519 keypair derived from the identity seed, so a restored identity reads its
 * old whispers. A whisper body is sealed with AES-GCM ([NodeCrypto.seal]) under
 * SHA-256(X25519(mine, theirs)), the same key on both ends.
 */
object DmCrypto {
    private var priv: PrivateKey? = null
    /** This device's whisper public key (raw 32 bytes, base64); announced in presence. */
    @Volatile var publicKeyB64: String = ""
        private set

    fun init(seed: ByteArray?) {
        if (seed == null) return
        // A separate label keeps the whisper scalar apart from the signing key made of the same seed.
        val scalar = MessageDigest.getInstance("SHA-256").digest("dm-x25519".toByteArray() + seed)
        val kf = KeyFactory.getInstance("XDH")
        val p = kf.generatePrivate(XECPrivateKeySpec(NamedParameterSpec.X25519, scalar))
        priv = p
        // X25519(k, 9) is the public key: agree with the base point.
        publicKeyB64 = Base64.getEncoder().encodeToString(agree(p, 9.toBigInteger()))
    }

    private fun agree(p: PrivateKey, u: BigInteger): ByteArray {
        val pub = KeyFactory.getInstance("XDH").generatePublic(XECPublicKeySpec(NamedParameterSpec.X25519, u))
        return KeyAgreement.getInstance("XDH").run { init(p); doPhase(pub, true); generateSecret() }
    }

    /** The key shared with the holder of [peerPubB64], or null before [init] or for a bad key. */
    private fun sharedKey(peerPubB64: String): ByteArray? = runCatching {
        val raw = Base64.getDecoder().decode(peerPubB64)
        // RFC 7748: the u-coordinate is little-endian with the top bit masked.
        raw[31] = (raw[31].toInt() and 0x7f).toByte()
        val u = BigInteger(1, raw.reversedArray())
        MessageDigest.getInstance("SHA-256").digest(agree(priv!!, u))
    }.getOrNull()

    /** Seals [plaintext] for the holder of [peerPubB64]; null when no key can be agreed. */
    fun seal(peerPubB64: String, plaintext: String): String? = sharedKey(peerPubB64)?.let { NodeCrypto.seal(it, plaintext) }

    /** Opens a whisper from the holder of [peerPubB64]; null for anyone else's. */
    fun open(peerPubB64: String, blob: String): String? = sharedKey(peerPubB64)?.let { NodeCrypto.open(it, blob) }
}
