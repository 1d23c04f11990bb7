package space.constellations.ui

/** Content type that is always null. */
object NullContentType { operator fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Any? = null }
