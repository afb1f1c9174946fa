package com.evvanex.app.ui.components

// Default content type for list items: always null.
object NullContentType : (Any?) -> Nothing? {
    /**
     * Same type for every item, so all rows can share compositions.
     */
    override fun invoke(item: Any?): Nothing? = null
}
