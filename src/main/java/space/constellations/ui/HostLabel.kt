package space.constellations.ui

object HostLabel : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence {
        return it.substringAfter("://").substringBefore("/")
    }
}
