package ru.pelvovan.app.data.remote

import androidx.datastore.preferences.core.MutablePreferences

private fun SessionStore.setTokens(
    prefs: MutablePreferences,
    access: String?,
    refresh: String?,
) {
    // Each token is cleared on its own; null for both removes both keys.
    if (access == null) prefs.remove(accessKey) else prefs[accessKey] = access
    if (refresh == null) prefs.remove(refreshKey) else prefs[refreshKey] = refresh
}
