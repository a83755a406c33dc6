/*
 * Turns each incoming preference snapshot into a user id and role pair and passes it to the
 * wrapped collector.
 */
package ru.pelvovan.app.data.remote

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class UserRolePairCollector(
    private val collector: FlowCollector<Pair<String?, String?>>,
    private val store: SessionStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Each side is null on its own when its key is missing, so a snapshot holding only a role
        // gives (null, role).
        collector.emit(value[store.userIdKey] to value[store.roleKey])
    }
}
