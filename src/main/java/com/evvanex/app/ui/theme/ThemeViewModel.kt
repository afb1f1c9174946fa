/*
 * Holds the dark-mode flag as a StateFlow and loads it once from AppPreferences at construction.
 * Each toggle writes it back, and both preference calls block the calling thread.
 */
package com.evvanex.app.ui.theme

import com.evvanex.app.data.AppPreferences
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ThemeViewModel(private val preferences: AppPreferences) {
    private val _isDarkMode = MutableStateFlow(false)
    val isDarkMode: StateFlow<Boolean> = _isDarkMode.asStateFlow()

    init {
        runBlocking {
            // Load saved theme preference
            val savedTheme = preferences.getString("isDarkMode")
            // Any saved value other than "true", including a missing one, gives light mode.
            _isDarkMode.value = savedTheme == "true"
        }
    }

    fun toggleTheme() {
        val newValue = !_isDarkMode.value
        // The flow updates before the blocking save, so collectors see the new mode first.
        _isDarkMode.value = newValue
        // Persist preference
        runBlocking {
            preferences.setString("isDarkMode", newValue.toString())
        }
    }
}
