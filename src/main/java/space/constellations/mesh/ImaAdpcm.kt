package space.constellations.mesh

/**
 * IMA-ADPCM: 16-bit PCM to 4 bits a sample. A block is a 3-byte header (the starting predictor,
 * little endian, then the step index) followed by every sample as a nibble, two a byte, low nibble
 * first; an even sample count round-trips to the same count.
 */
object ImaAdpcm {
    private val INDEX = intArrayOf(-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8)
    private val STEP = intArrayOf(
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66,
        73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408,
        449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
        2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630,
        9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794,
        32767,
    )

    /** Encodes the first [n] samples of [pcm]. */
    fun encode(pcm: ShortArray, n: Int): ByteArray {
        if (n <= 0) return ByteArray(0)
        val out = ByteArray(3 + (n + 1) / 2)
        var pred = pcm[0].toInt()
        // start at the step that fits the opening slope, so a frame doesn't begin by catching up
        val slope = (1 until minOf(n, 4)).map { kotlin.math.abs(pcm[it] - pcm[it - 1]) }.average().takeIf { !it.isNaN() } ?: 0.0
        var index = STEP.indexOfFirst { it >= slope }.let { if (it < 0) 88 else it }
        out[0] = pred.toByte(); out[1] = (pred shr 8).toByte(); out[2] = index.toByte()
        for (i in 0 until n) {
            var diff = pcm[i] - pred
            var code = 0
            if (diff < 0) { code = 8; diff = -diff }
            val step = STEP[index]
            var delta = step shr 3
            if (diff >= step) { code = code or 4; diff -= step; delta += step }
            if (diff >= step shr 1) { code = code or 2; diff -= step shr 1; delta += step shr 1 }
            if (diff >= step shr 2) { code = code or 1; delta += step shr 2 }
            pred = (if (code and 8 != 0) pred - delta else pred + delta).coerceIn(-32768, 32767)
            index = (index + INDEX[code]).coerceIn(0, 88)
            val at = 3 + i / 2
            out[at] = if (i % 2 == 0) code.toByte() else (out[at].toInt() or (code shl 4)).toByte()
        }
        return out
    }

    /** Decodes a block from [encode]; a block shorter than its header gives no samples. */
    fun decode(bytes: ByteArray): ShortArray {
        if (bytes.size < 3) return ShortArray(0)
        val n = (bytes.size - 3) * 2
        val out = ShortArray(n)
        var pred = (bytes[0].toInt() and 0xff) or (bytes[1].toInt() shl 8)
        var index = (bytes[2].toInt() and 0xff).coerceIn(0, 88)
        for (i in 0 until n) {
            val b = bytes[3 + i / 2].toInt()
            val code = if (i % 2 == 0) b and 0x0f else (b shr 4) and 0x0f
            val step = STEP[index]
            var delta = step shr 3
            if (code and 4 != 0) delta += step
            if (code and 2 != 0) delta += step shr 1
            if (code and 1 != 0) delta += step shr 2
            pred = (if (code and 8 != 0) pred - delta else pred + delta).coerceIn(-32768, 32767)
            index = (index + INDEX[code]).coerceIn(0, 88)
            out[i] = pred.toShort()
        }
        return out
    }
}
