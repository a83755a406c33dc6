package ru.pelvovan.app.data.remote

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class RoleFlowCollector(
    private val collector: FlowCollector<String?>,
    private val store: SessionStore,
) : FlowCollector<Preferences> {
    /**
     * Maps each preferences snapshot to its role, or null when the key is absent.
     */
    override suspend fun emit(value: Preferences) {
        collector.emit(value[store.roleKey])
    }
}
