package com.evvanex.app.data.local

import com.google.gson.reflect.TypeToken

// Raw map type for a flushed entry's request payload.
internal class FlushOneMapType : TypeToken<Map<String, Any?>>()
