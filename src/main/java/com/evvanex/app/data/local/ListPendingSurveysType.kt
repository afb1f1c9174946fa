/*
 * Gson type token naming the OutboxSurveyEnvelope type for reading it from JSON.
 */
package com.evvanex.app.data.local

import com.google.gson.reflect.TypeToken

internal class ListPendingSurveysType : TypeToken<OutboxSyncService.OutboxSurveyEnvelope>()
