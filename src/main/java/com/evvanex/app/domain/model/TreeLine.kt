/*
 * One row of trees attached to a survey; id and houseOwnerId may stay null.
 */
package com.evvanex.app.domain.model

data class TreeLine(
    val localId: String,
    val id: Int? = null,
    val houseOwnerId: Int? = null,
    val treeMasterId: Int,
    val treeName: String,
    val quantity: Int,
    val stage: TreeStage,
    val girthCm: String = ""
)
