package com.evvanex.app.data.fieldsurvey

// ParcelOverlay.totalAreaSquareMeters is in ParcelOverlay.kt
