package com.evvanex.app.data.local

import kotlinx.coroutines.flow.FlowCollector

/**
 * Re-reads the pending count on each emitted value and ignores the value itself.
 */
private class PendingCountRefreshCollector(private val service: OutboxSyncService) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val pending = service.outboxDao.pendingCount()
        // The count is published before the prompt, so a zero count still clears any earlier
        // count.
        service._pendingCount.value = pending
        // Let the UI prompt that unsynced data is waiting.
        if (pending > 0) service._syncPrompt.tryEmit(pending)
    }
}
