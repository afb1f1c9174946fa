/*
 * Wraps the arguments of one bottom-bar slot in an object that can be called with a Composer and
 * an Int, so the slot can be composed again later with the same values. Invoking it casts both
 * arguments and passes everything to recomposeBottomNavSlot. That function rebuilds the two Color
 * values from their Long form and runs BottomNavSlot inside a composable lambda, which it calls
 * directly with that Composer and Int.
 */
package com.evvanex.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal class BottomNavSlotRecomposer(
    private val selected: Boolean,
    private val label: String,
    private val icon: ImageVector,
    private val active: Long,
    private val inactive: Long,
    private val onClick: () -> Unit,
    private val modifier: Modifier,
    private val changed: Int,
    private val changed1: Int
) : (Any?, Any?) -> Any? {
    /**
     * Throws ClassCastException unless p1 is a Composer and p2 is an Int.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = recomposeBottomNavSlot(selected, label, icon, active, inactive, onClick, modifier, changed, changed1, p1 as Composer, p2 as Int)
}

/** Recomposes one bottom-bar slot; the two colours arrive as the packed values of Color. */
@Suppress("UNCHECKED_CAST")
private fun recomposeBottomNavSlot(
    selected: Boolean,
    label: String,
    icon: ImageVector,
    active: Long,
    inactive: Long,
    onClick: () -> Unit,
    modifier: Modifier,
    changed: Int,
    changed1: Int,
    composer: Composer,
    force: Int
): Any? {
    val body: @Composable () -> Unit = {
        BottomNavSlot(selected, label, icon, Color(active.toULong()), Color(inactive.toULong()), onClick, modifier)
    }
    (body as (Composer, Int) -> Unit)(composer, force)
    return Unit
}
