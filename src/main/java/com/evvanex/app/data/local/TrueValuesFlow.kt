package com.evvanex.app.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Passes on only the `true` values of the upstream flow. */
private class TrueValuesFlow(private val up: Flow<Boolean>) : Flow<Boolean> {
    /**
     * Each collection starts a fresh upstream collection, with no shared state.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        up.collect(TrueValuesCollector(collector))
    }
}
