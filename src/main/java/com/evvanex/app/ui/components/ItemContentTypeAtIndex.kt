package com.evvanex.app.ui.components

// Maps a list index to the content type of the item at that index.
class ItemContentTypeAtIndex<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>) : (Int) -> Any? {
    /**
     * Index must be within items; null from contentType is passed through.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
