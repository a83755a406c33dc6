package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.FirstMonthChoice
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.data.remote.twinConflict
import ru.pelvovan.app.data.remote.userMessage

class AdminViewModel(
    private val api: PoolApi,
    private val datasFn: () -> PoolDatas,
    private val liveData: suspend () -> Boolean,
) : ViewModel() {

    private val _state = MutableStateFlow(AdminState())

    /**
     * Bumped on every first-month ask and date pick; a coroutine compares its own copy to this
     * counter and drops its result if a newer one has started.
     */
    private var firstMonthTicket = 0

    /**
     * Решение не прошло. Если сервер нашёл занятие-близнеца и есть что повторить
     * (в режиме архива), показываем отдельный вопрос; при «да» решение повторяется
     * с признаком «это разные поездки». Иначе — сообщение об ошибке, а при
     * близнеце ещё и перезагрузка.
     */
    private suspend fun decisionFailed(e: Throwable, retry: TwinRetry? = null) {
        val twin = twinConflict(e)
        // The separate twin question appears only in archive mode and only when there is something
        // to retry; otherwise the twin text is shown as an ordinary error.
        if (twin != null && retry != null && _state.value.archiveMode) {
            _state.update {
                it.copy(
                    twinRetry = retry.copy(twin = twin),
                )
            }
            return
        }
        _state.update { it.copy(error = twin ?: userMessage(e)) }
        // Reload only after a twin conflict; other failures just show the message.
        if (twin != null) refresh()
    }

    /** «Да» в подтверждении близнеца: повторить решение с признаком «разные». */
    fun approveTwinRetry() {
        val rt = _state.value.twinRetry ?: return
        // Cleared before re-deciding, so a second tap on "yes" finds no retry and stops at the
        // line above.
        _state.update { it.copy(twinRetry = null) }
        if (rt.request.byCoach)
            approveCoach(rt.request, rt.familyUserId, rt.firstMonth, twin = "different")
        else
            decide(
                rt.request, true, rt.note, choice = rt.firstMonth,
                twin = "different",
            )
    }

    fun closeTwinRetry() = _state.update { it.copy(twinRetry = null) }

    /** Подтвердить обе стороны по записи зовущей (с семьёй, если она указана). */
    fun approveCoach(
        request: PoolRequest,
        familyUserId: String?,
        firstMonth: FirstMonthChoice? = null,
        twin: String? = null,
    ) {
        viewModelScope.launch {
            decide(
                request, true, null, null, firstMonth, twin,
            )
        }
    }

    /**
     * Одобрение: сначала — вопрос про первый месяц, если нужен; без вопроса —
     * сразу decide. Для записи зовущей — approveCoach.
     */
    fun askFirstMonth(
        request: PoolRequest,
        confirmed: Boolean,
        familyUserId: String? = null,
        reconsider: Boolean = false,
        twin: String? = null,
    ) {
        val asks = request.asksFirstMonth
        if (!asks) {
            if (request.byCoach) approveCoach(request, familyUserId, twin = twin)
            else decide(request, true, twin = twin)
            return
        }
        val target = FirstMonthTarget.Approve(request, familyUserId, reconsider, twin)
        val ticket = ++firstMonthTicket
        _state.update {
            it.copy(firstMonth = FirstMonthAsk(target = target))
        }
        viewModelScope.launch {
            val fm = datasFn().firstMonth(
                startsAt = request.startsAt,
                studentId = request.familyStudentId,
                groupId = request.groupId,
                requestId = request.id,
            )
            // Тикет — от двойного нажатия и от устаревшего ответа, который
            // перезаписал бы уже закрытый диалог.
            if (ticket != firstMonthTicket ||
                _state.value.firstMonth?.target !is FirstMonthTarget.Approve
            ) return@launch
            _state.update { it.copy(firstMonth = FirstMonthAsk(target = target, facts = fm)) }

            // Для группы с расписанием сразу предлагаем выбрать дату начала.
            if (request.groupId != null &&
                datasFn().disciplineCounts(request.groupId, seriesFrom = request.seriesFrom) != null
            ) {
                // With a schedule, the date picker opens preset to the series start, and the
                // return skips the precedent check.
                _state.update {
                    it.copy(firstMonth = it.firstMonth?.copy(
                        needWindow = true, startDate = request.seriesFrom,
                    ))
                }
                return@launch
            }

            // Прецедентом считается только поездка, начавшаяся раньше этого занятия.
            val previous = (fm.wasHeadHere == true &&
                fm.headTravelCount.counts() &&
                !timestampBefore(request.startsAt, nowMoscow(-3)) &&
                timestampBefore(fm.headTravelFirstStart, request.startsAt)).consume()
            // A null result leaves the dialog showing only the facts, with no auto-approval and no
            // question.
            if (previous == null) return@launch
            // A previous trip means approving without asking; otherwise the first-month question
            // is shown.
            if (previous) approveAsBefore(target)
            else _state.update { it.copy(firstMonth = it.firstMonth?.copy(needAsk = true)) }
        }
    }

    /** Выбор даты начала первого месяца; для новой даты счёт пересчитывается. */
    fun pickFirstMonthStart(date: String) {
        val ask = _state.value.firstMonth ?: return
        val target = ask.target as? FirstMonthTarget.Approve ?: return
        val fm = ask.facts ?: return
        // The ticket is bumped before the early return, so a count request still in flight for an
        // earlier date is also dropped when the lesson's own date is picked again.
        val ticket = ++firstMonthTicket
        if (date == fm.startDate) {
            // Дата самого занятия — сбрасываем выбранное окно.
            _state.update { it.copy(firstMonth = it.firstMonth?.copy(counts = null, startDate = null)) }
            return
        }
        // Old counts are cleared at once so they are not shown for the new date while loading.
        _state.update {
            it.copy(firstMonth = it.firstMonth?.copy(counts = null, startDate = date))
        }
        viewModelScope.launch {
            val groupId = target.request.groupId ?: return@launch
            val ctxDate = shiftDateIsoDays(target.request.startsAt, date)
            val counts = datasFn().disciplineCounts(groupId, ctxDate, seriesFrom = date)
                ?: return@launch
            // Ответ устарел, если дату за это время сменили.
            if (ticket != firstMonthTicket ||
                _state.value.firstMonth?.target !is FirstMonthTarget.Approve ||
                _state.value.firstMonth?.startDate != date
            ) return@launch
            // Ask only when regular visits fall short of the season size and nothing was taken;
            // the date picker closes once counts arrive.
            _state.update {
                it.copy(firstMonth = it.firstMonth?.copy(
                    counts = counts,
                    needAsk = counts.regulars < seasonSize && !counts.tookNota,
                    needWindow = false,
                ))
            }
        }
    }

    /** Одобрить без выбора первого месяца. */
    private fun approveAsBefore(target: FirstMonthTarget.Approve) {
        if (target.request.byCoach) approveCoach(target.request, target.familyUserId, twin = target.twin)
        else decide(target.request, true, twin = target.twin)
    }

    /** Старый сервер не принимает выбор первого месяца — одобряем как раньше. */
    fun confirmFirstMonthOldServer() {
        val target = _state.value.firstMonthOldServer ?: return
        // Cleared before approving, so a repeated tap returns early.
        _state.update { it.copy(firstMonthOldServer = null) }
        approveAsBefore(target)
    }

    fun closeFirstMonthOldServer() = _state.update { it.copy(firstMonthOldServer = null) }

}
