/*
 * Adapts an item span function to an index lookup, passing the grid span scope through and reading
 * the item at that index.
 */
package de.norvivio.bauleiter.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpanAt(
  private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
  private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, items[index])
}
