/*
 * Click handler that records the request chosen for rejection in shared Compose state.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.PoolRequest

internal class CardRejectAction(private val request: PoolRequest, private val rejectingRequest: MutableState<PoolRequest?>) : () -> Unit {

    override fun invoke() {
        rejectingRequest.value = request
    }

}
