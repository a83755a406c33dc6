package ru.pelvovan.app.data.remote

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Read-only flow over the persisted user role. */
class RoleFlow(private val flow: Flow<Preferences>, private val store: SessionStore) : Flow<String?> {
    /**
     * Emits once per upstream snapshot, so changes to other keys repeat the same role; null when
     * unset.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect { collector.emit(it[store.roleKey]) }
    }
}
