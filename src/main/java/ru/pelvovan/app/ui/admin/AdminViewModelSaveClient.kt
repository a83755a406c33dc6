/*
 * Saves a new client from the admin form. With no twin chosen it first looks up possible twins and
 * stops to show them if any exist; otherwise it sends the request, passing the chosen twin as
 * child. Success closes the form, may show a login password, resets the search and opens the new
 * card. Failure keeps the form open, showing either twins or an error.
 */
package ru.pelvovan.app.ui.admin

import kotlinx.coroutines.flow.update
import ru.pelvovan.app.core.design.phoneForServer
import ru.pelvovan.app.data.remote.NewClientRequest
import ru.pelvovan.app.data.remote.twinConflict
import ru.pelvovan.app.data.remote.userMessage

internal suspend fun AdminViewModel.saveClient(twin: String?, form: NewClientForm) {
    if (twin == null) {
        val twins = clientTwins(form)
        // The twin lookup suspends, so the form may have been closed or stopped saving meanwhile;
        // a null form or saving other than true aborts the save.
        if (_state.value.form?.saving != true) return
        if (twins.isNotEmpty()) {
            _state.update { it.copy(form = it.form?.copy(saving = false, twins = TwinsFound(twins))) }
            return
        }
    }
    // Any throw inside, including toInt on a non-numeric year, ends up in onFailure rather than
    // escaping.
    val done = runCatching {
        val (lastName, firstName) = form.parentName.trim().let {
            // The first word is the last name and the rest is the first name: "Ivanova Anna Maria"
            // gives "Ivanova" and "Anna Maria"; "Ivanova" gives "Ivanova" and null, because
            // substringAfter returns "" when there is no space.
            it.substringBefore(' ').trim().ifBlank { null } to it.substringAfter(' ', "").trim().ifBlank { null }
        }
        val comment = form.comment.trim().ifBlank { null }
        api.addClient(
            NewClientRequest(
                birthYear = form.year.toInt(), childLast = form.childLast, childFirst = form.childFirst,
                parentPhone = phoneForServer(form.phone),
                parentLast = lastName, parentFirst = firstName,
                groupName = form.groupId, consent = form.consent, comment = comment, child = twin,
            ),
        )
    }
    done.onSuccess { response ->
        val who = form.child.trim()
        // Пароль показываем, только если он пришёл и не пустой.
        val loginPassword = response.password?.takeIf { it.isNotBlank() }?.let {
            // Если сервер не вернул телефон/родителя — берём введённые в форме.
            LoginPassword(
                who,
                phone = response.parentPhone ?: phoneForServer(form.phone),
                password = it,
                parentName = response.parentName
                    ?: form.parentName.trim().ifBlank { null },
            )
        }
        // The enrolled flag is checked first, so it wins even when athleteCreated is false.
        val msg = when {
            response.enrolled -> "Клиент создан — заполните анкету"
            // Спортсмен не создан: он уже был заведён ранее.
            !response.athleteCreated -> "$who уже был заведён"
            else -> "Клиент создан. Группу можно подобрать позже."
        }
        // With no new password, the one already shown stays.
        _state.update {
            it.copy(
                query = "",
                form = null,
                loginPassword = loginPassword ?: it.loginPassword,
                message = msg,
            )
        }
        // Reloads the list for the emptied query.
        search("", "any")
        // Открыть карточку созданного клиента.
        response.athleteId?.let(::openCard)
    }.onFailure { e ->
        // Конфликт с двойником → показываем найденных двойников.
        val top = e.twinConflict()
        // On a twin conflict the twins are fetched again and shown together with the twin reported
        // by the server.
        if (top != null) {
            val twins = clientTwins(form)
            _state.update { it.copy(form = it.form?.copy(saving = false, twins = TwinsFound(twins, top))) }
        } else {
            // Диалог не закрываем — введённое остаётся в форме.
            _state.update { it.copy(form = it.form?.copy(saving = false), error = e.userMessage()) }
        }
    }
}
