/*
 * Formats a byte as two lowercase hex digits, masking the sign so -1 gives "ff".
 */
package space.constellations.mesh

internal object ByteHexFormatter : (Byte) -> CharSequence {
    override fun invoke(it: Byte): CharSequence = "%02x".format(it.toInt() and 0xff)
}
