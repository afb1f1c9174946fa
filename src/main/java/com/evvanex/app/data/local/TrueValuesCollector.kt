/*
 * Forwards only true values to the downstream collector and drops every false one.
 */
package com.evvanex.app.data.local

import kotlinx.coroutines.flow.FlowCollector

internal class TrueValuesCollector(private val down: FlowCollector<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) down.emit(value)
    }
}
