package com.evvanex.app.ui.components

// Maps a list index to the key of the item at that index.
class ItemKeyAtIndex<T>(
    private val key: (T) -> Any,
    private val items: List<T>) : (Int) -> Any {
    /**
     * Index must be within items, or this throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
