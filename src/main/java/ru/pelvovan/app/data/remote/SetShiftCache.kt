package ru.pelvovan.app.data.remote

import androidx.datastore.preferences.core.MutablePreferences

private fun SessionStore.setShiftCache(
    prefs: MutablePreferences,
    value: String?,
    owner: String?,
) {
    // Cache and owner are set or removed separately, each by its own nullness.
    if (value == null) prefs.remove(shiftKey) else prefs[shiftKey] = value
    if (owner == null) prefs.remove(shiftOwnerKey) else prefs[shiftOwnerKey] = owner
}
