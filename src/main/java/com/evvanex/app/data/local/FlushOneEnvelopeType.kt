/*
 * Gson type token capturing the OutboxSurveyEnvelope type for JSON deserialisation.
 */
package com.evvanex.app.data.local

import com.google.gson.reflect.TypeToken

internal class FlushOneEnvelopeType : TypeToken<OutboxSyncService.OutboxSurveyEnvelope>()
