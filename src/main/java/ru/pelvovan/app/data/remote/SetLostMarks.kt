package ru.pelvovan.app.data.remote

import androidx.datastore.preferences.core.MutablePreferences

private fun SessionStore.setLostMarks(
    prefs: MutablePreferences,
    value: String?,
) {
    // Null deletes the key instead of storing anything, so later reads return null.
    if (value == null) prefs.remove(lostMarksKey) else prefs[lostMarksKey] = value
}
