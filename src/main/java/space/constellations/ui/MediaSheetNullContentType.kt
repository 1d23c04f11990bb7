/*
 * Gives every item a null content type, whatever the item is.
 */
package space.constellations.ui

object MediaSheetNullContentType : Function1<Any, Any?> {
    override fun invoke(it: Any) = null
  }
