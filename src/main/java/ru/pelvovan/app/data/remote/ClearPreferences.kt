package ru.pelvovan.app.data.remote

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Removes every stored key in this edit, not only the session ones.
 */
private suspend fun SessionStore.clearPreferences(prefs: MutablePreferences) {
    prefs.clear()
}
