/*
 * Wraps the start of an absence write as a callable object that puts the request into shared
 * Compose state.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.PoolRequest

internal class AbsenceWriteAction(
    private val absenceWriteError: MutableState<String?>,
    private val absenceWrite: MutableState<PoolRequest?>,
) : (PoolRequest) -> Unit {

    override fun invoke(request: PoolRequest) {
        // The earlier error is cleared before the new request is set, so the last write's error
        // does not stay next to the new request.
        absenceWriteError.value = null
        absenceWrite.value = request
    }

}
