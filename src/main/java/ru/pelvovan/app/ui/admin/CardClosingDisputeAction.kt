/*
 * Marks a request as the one whose dispute is being closed by writing it to shared Compose state.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.PoolRequest

internal class CardClosingDisputeAction(private val request: PoolRequest, private val closingDispute: MutableState<PoolRequest?>) : () -> Unit {

    override fun invoke() {
        closingDispute.value = request
    }

}
