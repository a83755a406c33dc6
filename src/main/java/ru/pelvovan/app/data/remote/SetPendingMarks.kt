package ru.pelvovan.app.data.remote

import androidx.datastore.preferences.core.MutablePreferences

private fun SessionStore.setPendingMarks(
    prefs: MutablePreferences,
    value: String?,
    owner: String?,
) {
    // Value and owner are set or removed separately, so either can be null alone.
    if (value == null) prefs.remove(marksKey) else prefs[marksKey] = value
    if (owner == null) prefs.remove(marksOwnerKey) else prefs[marksOwnerKey] = owner
}
