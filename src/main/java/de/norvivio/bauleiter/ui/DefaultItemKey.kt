/*
 * Key function that ignores its item and always returns null.
 */
package de.norvivio.bauleiter.ui

object DefaultItemKey : (Any?) -> Any? {
  override fun invoke(it: Any?): Any? = null
}
