/*
 * Turns an item content-type function into an index lookup over items.
 */
package de.norvivio.bauleiter.ui

class ItemContentTypeAt(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int) = contentType(items[index])
}
