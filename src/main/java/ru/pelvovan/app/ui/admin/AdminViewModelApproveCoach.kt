package ru.pelvovan.app.ui.admin

import kotlinx.coroutines.flow.update
import ru.pelvovan.app.data.remote.CoachDecisionRequest
import ru.pelvovan.app.data.remote.FirstMonthChoice
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.data.remote.SignupDecision
import ru.pelvovan.app.data.remote.approveCoachRequest
import ru.pelvovan.app.data.remote.approveSignup

/**
 * Администратор одобрил заявку от тренера. Ответ backend говорит, к какой
 * семье прикреплён ребёнок: новая семья, выбранная или семья с этим номером.
 * Если заведён пароль родителя, он показывается администратору.
 *
 * При ошибке повтор предлагается только без twin и подставляет те же
 * решения, что были выбраны сначала.
 */
internal suspend fun AdminViewModel.approveCoachTask(
    firstMonth: FirstMonthChoice?,
    request: PoolRequest,
    familyUserId: String?,
    twin: String?,
) {
    // Both approval calls run inside runCatching, so any failure reaches decisionFailed below
    // instead of propagating.
    val result = runCatching {
        if (firstMonth == null) {
            // Без первого месяца — обычное одобрение заявки тренера.
            api.approveCoachRequest(
                request.id,
                CoachDecisionRequest(familyUserId = familyUserId, twinRequestId = twin),
            ) to null
        } else {
            // С первым месяцем — одобрение вместе с выбором первого месяца.
            val result = api.approveSignup(
                request.id,
                SignupDecision(familyUserId = familyUserId, firstMonth = firstMonth, twinRequestId = twin),
            )
            // Only the signup path yields first-month results; a plain coach approval passes null
            // to firstMonthTail and firstMonthFailure.
            result.coachResult to result.firstMonth
        }
    }
    if (result.isSuccess) {
        val (r, months) = result.getOrThrow()
        // familyCreated is checked first, so it wins if both flags are set.
        val family = when {
            r.familyCreated -> "заведена новая семья — родитель войдёт по своему номеру"
            r.familyChosen -> "ребёнок прикреплён к выбранной семье"
            else -> "ребёнок прикреплён к семье с этим номером"
        }
        // A blank password counts as none, so no credentials dialog is shown for it.
        val credentials = r.password?.takeIf { it.isNotBlank() }?.let {
            LoginPassword(
                request.who,
                phone = r.parentPhone ?: request.payload?.phone ?: request.authorPhone ?: "",
                password = it,
                r.parentName,
            )
        }
        _state.update {
            // Without new credentials or a first-month failure, the previous values in state stay
            // as they were.
            it.copy(
                message = "Одобрено: $family${r.group?.let { g -> ", записан в «$g»" }.orEmpty()}. Тренер получит уведомление." +
                    firstMonthTail(months),
                loginPassword = credentials ?: it.loginPassword,
                firstMonthFailed = firstMonthFailure(request, months) ?: it.firstMonthFailed,
                decidedNow = it.decidedNow + DecidedRow(request.who, kindShort(request.kind), "одобрено", true),
            )
        }
        refresh()
        // The archive is reloaded only while it is on screen.
        if (_state.value.archiveMode) loadArchive()
    }
    // Retry is offered only when twin is null.
    result.exceptionOrNull()?.let {
        decisionFailed(
            it,
            // Повтор подставляет те же решения (в т.ч. выбор первого месяца).
            retry = if (twin == null) TwinRetry(request, null, firstMonth, familyUserId) else null,
        )
    }
}
