/*
 * Holds public site data fetched from the API as Compose state, plus a failure flag, for screens
 * to read.
 */
package ru.pelvovan.app.ui.common

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService

class PoolInfoViewModel(private val api: ApiService) : ViewModel() {
    var site by mutableStateOf<PublicSite?>(null)
        private set
    var failed by mutableStateOf(false)
        private set

    fun load() {
        // Only a success sets site, so a later call retries after a failure; calls made while a
        // request is still running each launch another.
        if (site != null) return
        viewModelScope.launch {
            runCatching { api.publicSite() }.onSuccess { site = it; failed = false }
                .onFailure { failed = true }
        }
    }
}
