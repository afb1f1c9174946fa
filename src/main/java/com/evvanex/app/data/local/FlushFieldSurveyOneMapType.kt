package com.evvanex.app.data.local

import com.google.gson.reflect.TypeToken

// Raw map type for a flushed field-survey track's request payload.
internal class FlushFieldSurveyOneMapType : TypeToken<Map<String, Any?>>()
