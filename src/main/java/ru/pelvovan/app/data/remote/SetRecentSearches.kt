package ru.pelvovan.app.data.remote

import androidx.datastore.preferences.core.MutablePreferences

private fun SessionStore.setRecentSearches(
    prefs: MutablePreferences,
    value: String?,
) {
    // Null deletes the key, so readers then get null, not a stale list.
    if (value == null) prefs.remove(recentSearchKey) else prefs[recentSearchKey] = value
}
