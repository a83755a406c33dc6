package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.PoolRequest

/**
 * «Принять» в карточке: пара (`hasTwins`), заявка от тренера (`byCoach`), спор по чеку
 * (`receipt_dispute`) и удаление (`REMOVAL_APPROVALS`) сначала открывают своё подтверждение;
 * регистрация (`signup`) спрашивает про первый месяц; остальное решается сразу.
 */
internal class ApproveOrDecideAction(
    private val request: PoolRequest,
    private val viewModel: AdminViewModel,
    private val twinAsk: MutableState<PoolRequest?>,
    private val approvingCoach: MutableState<PoolRequest?>,
    private val disputing: MutableState<PoolRequest?>,
    private val approvingRemoval: MutableState<PoolRequest?>,
) : () -> Unit {

    override fun invoke() {
        // The first matching branch wins: a pair from a coach asks about the pair, and a coach's
        // signup never reaches askFirstMonth.
        when {
            request.hasTwins -> twinAsk.value = request
            request.byCoach -> approvingCoach.value = request
            request.kind == "receipt_dispute" -> disputing.value = request
            request.kind in REMOVAL_APPROVALS -> approvingRemoval.value = request
            // true means approve; only signup asks about the first month.
            request.kind == "signup" -> viewModel.askFirstMonth(request, true)
            else -> viewModel.decide(request, true)
        }
    }

}
