package org.velvador.launcher.ui

// Default per-item content type: every item maps to null.
object ItemsNullContentType : (Any?) -> Nothing? {
  /**
   * Returning null for every item gives all items the same content type.
   */
  override fun invoke(item: Any?): Nothing? = null
}
