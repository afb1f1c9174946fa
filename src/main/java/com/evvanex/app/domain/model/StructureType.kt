/*
 * Lists structure kinds, each pairing the value sent to the API with a display label.
 */
package com.evvanex.app.domain.model

enum class StructureType(val apiValue: String, val label: String) {
    HOUSE("house", "House"),
    SHED("shed", "Shed"),
    WELL("well", "Well"),
    TUBEWELL("tubewell", "Tubewell"),
    POND("pond", "Pond"),
    OTHER("other", "Other");

    /**
     * Wells and tubewells report false; every other kind uses area.
     */
    val usesArea: Boolean
        get() = this != WELL && this != TUBEWELL
}
