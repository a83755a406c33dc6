package ru.pelvovan.app.ui.client

import kotlinx.coroutines.flow.update

import ru.pelvovan.app.data.remote.OwnAthleteEdit
import ru.pelvovan.app.data.remote.secondParentAsk
import ru.pelvovan.app.data.remote.userMessage

/** Повторно отправляет исправленную заявку: правит данные ученика, группу и начало занятий,
 *  затем отправляет заявку. Если нужен второй родитель, показывает запрос доступа,
 *  иначе — сообщение об ошибке в форме исправления. */
internal suspend fun ClientViewModel.sendFixRequest(form: FixForm) {
    val outcome = runCatching {
        // Данные ученика правим, только если они не защищены (`guarded`).
        if (!form.guarded) {
            // Дата уходит, только если она изменена; год — только если изменён без даты.
            val dateChanged = form.birthDate.isNotBlank() && form.birthDate != form.initialBirthDate
            // When both date and year changed, only the date is sent because birthYear needs an
            // unchanged date. Changing only "2015" to "2014" sends birthYear 2014.
            val yearChanged = form.year != form.initialYear
            api.editMyAthlete(
                form.athleteId,
                OwnAthleteEdit(
                    name = form.firstName.trim(),
                    lastName = form.lastName.trim(),
                    middleName = form.middleName.trim(),
                    birthYear = form.year.toIntOrNull().takeIf { !form.enrolled && !dateChanged && yearChanged },
                    birthDate = form.birthDate.takeIf { !form.enrolled && dateChanged },
                ),
            )
        }
        // Группу меняем, только если выбрана другая.
        if (form.groupId != null && form.groupId != form.initialGroupId) api.changeRequestGroup(form.requestId, form.groupId)
        // Начало занятий — только у заявки на запись и только если оно изменилось.
        form.start.toSend.takeIf { form.kind == "signup" && it != form.initialStart }
            ?.let { api.changeRequestStart(form.requestId, it) }
        // Submission runs last so it sees the edited pupil, group and start. If any earlier call
        // throws, the request is not submitted.
        api.submitRequest(form.requestId)
    }
    outcome.onSuccess {
        fixStarts.cancel()
        _state.update {
            it.copy(
                fix = null,
                notice = "Заявка отправлена снова. Администратор ответит в приложении.",
            )
        }
        refresh()
    }.onFailure { e ->
        val stillUnbound = e.secondParentAsk()
        if (stillUnbound != null) {
            // Нужен второй родитель: вместо ошибки — запрос доступа.
            _state.update {
                // Clearing sending lets the form be used again. If the form was already closed,
                // fix stays null.
                it.copy(fix = it.fix?.copy(sending = false), askAccessFor = AccessAsk(form.requestId, stillUnbound))
            }
            refresh()
        } else {
            // sendAgain depends on the exact prefix of this message text.
            val text = e.userMessage()
            _state.update {
                it.copy(
                    fix =
                        it.fix?.copy(
                            sending = false,
                            error = text,
                            // Ошибка про анкету отмечается отдельно.
                            sendAgain = text.startsWith("Заполните анкету"),
                        ),
                )
            }
            // Refresh runs on every outcome, since edits made before a failed step are already
            // saved.
            refresh()
        }
    }
}
