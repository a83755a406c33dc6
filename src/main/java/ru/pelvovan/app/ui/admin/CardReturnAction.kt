/*
 * Records the request being returned in shared Compose state when the callback runs.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.PoolRequest

internal class CardReturnAction(private val request: PoolRequest, private val returning: MutableState<PoolRequest?>) : () -> Unit {

    override fun invoke() {
        returning.value = request
    }

}
