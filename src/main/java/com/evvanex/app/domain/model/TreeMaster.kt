/*
 * A tree kind returned by fetchTrees, with an isFruit flag.
 */
package com.evvanex.app.domain.model

data class TreeMaster(
    val id: Int,
    val name: String,
    val isFruit: Boolean
)
