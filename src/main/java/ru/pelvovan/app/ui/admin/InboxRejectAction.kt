/*
 * Keeps the request in a callable object, so that a remembered instance can be passed as the
 * button's click handler.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.PoolRequest

/** «Отклонить» в ряду очереди: запоминаем отклоняемую заявку. */
internal class InboxRejectAction(private val request: PoolRequest, private val rejectingRequest: MutableState<PoolRequest?>) : () -> Unit {

    /**
     * Overwrites any earlier choice, and repeated clicks set the same request again.
     */
    override fun invoke() {
        rejectingRequest.value = request
    }

}
