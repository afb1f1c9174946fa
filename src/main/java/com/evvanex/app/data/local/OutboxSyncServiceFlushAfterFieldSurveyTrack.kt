package com.evvanex.app.data.local

/** Flushes the outbox after a field-survey track has been enqueued. */
private suspend fun OutboxSyncService.flushAfterFieldSurveyTrack() {
    // Only flushes the outbox; it adds no entry itself.
    flushPending()
}
