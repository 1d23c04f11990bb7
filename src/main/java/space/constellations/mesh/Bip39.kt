/*
 * Converts 32 bytes of entropy to a 24-word phrase and back by treating the data as one string of
 * '0'/'1' characters cut into 11-bit word indexes. Both directions use the first SHA-256 byte of
 * the entropy as 8 checksum bits, so 256 + 8 = 264 bits make exactly 24 words.
 */
package space.constellations.mesh

import java.security.MessageDigest

/**
 * BIP-39 mnemonic codec for 24 words and 256-bit entropy.
 */
object Bip39 {
    private fun bits(v: Int, width: Int): String {
        val s = Integer.toBinaryString(v)
        // Left-pads with zeros to the given width, e.g. v=5, width=8 gives "00000101"; longer
        // values are not cut.
        return "0".repeat((width - s.length).coerceAtLeast(0)) + s
    }

    /** 32 bytes → 24 words. */
    fun encode(entropy: ByteArray, words: List<String>): String {
        // Wrong sizes yield an empty string instead of an exception.
        if (entropy.size != 32 || words.size != 2048) return ""
        val cs = MessageDigest.getInstance("SHA-256").digest(entropy)
        val b = StringBuilder()
        for (byte in entropy) b.append(bits(byte.toInt() and 255, 8))
        b.append(bits(cs[0].toInt() and 255, 8)) // 256/32 = 8 checksum bits
        val out = ArrayList<String>(24)
        var i = 0
        // 264 bits divide into exactly 24 eleven-bit chunks, so no bits are left over.
        while (i + 11 <= b.length) {
            out.add(words[Integer.parseInt(b.substring(i, i + 11), 2)]); i += 11
        }
        return out.joinToString(" ")
    }

    /** 24 words → 32 bytes, verifying the checksum; null on any invalid word or mismatch. */
    fun decode(phrase: String, words: List<String>): ByteArray? {
        val toks = phrase.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (toks.size != 24 || words.size != 2048) return null
        val b = StringBuilder()
        for (w in toks) {
            // Only an exact match after lowercasing is accepted, by linear scan.
            val idx = words.indexOf(w)
            if (idx < 0) return null
            b.append(bits(idx, 11))
        }
        // Each index is below 2048, so it fits 11 bits and the string is always 264 characters
        // long.
        val entBits = b.substring(0, 256)
        val csBits = b.substring(256, 264)
        val ent = ByteArray(32)
        for (k in 0 until 32) ent[k] = Integer.parseInt(entBits.substring(k * 8, k * 8 + 8), 2).toByte()
        val cs = MessageDigest.getInstance("SHA-256").digest(ent)
        val csCheck = bits(cs[0].toInt() and 255, 8)
        if (csCheck != csBits) return null
        return ent
    }
}
