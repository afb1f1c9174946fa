package com.evvanex.app.data.local

import com.google.gson.reflect.TypeToken

// Raw map type for a flushed field-survey response.
internal class FlushFieldSurveyOneMapType : TypeToken<Map<String, Any?>>()
