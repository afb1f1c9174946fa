package com.evvanex.app.ui.components

// Default content type for list items: always null.
object SwitchUserItemsDefault1 : (Any?) -> Nothing? {
    /**
     * Same type for every item, so all rows can share compositions.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
