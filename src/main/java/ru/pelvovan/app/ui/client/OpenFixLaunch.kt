package ru.pelvovan.app.ui.client

import kotlinx.coroutines.flow.update
import ru.pelvovan.app.core.design.shownToIso

internal suspend fun ClientViewModel.openFixLaunch(
    form: FixForm,
    athleteId: String,
) {
    // документы и текущий пользователь; ошибки запросов дают пустые значения
    val doc = if (form.guarded) null else runCatching { api.documents(athleteId) }.getOrNull()
    val me = if (form.guarded) null else runCatching { api.me() }.getOrNull()
    // A blank name splits into one empty string, so the last name falls back to "" and the first
    // name to null.
    val names = doc?.data?.get("customer_fio").orEmpty().trim().split(Regex("\\s+"))
    val middle = doc?.data?.get("child_middle_name").orEmpty()
    val anketaDate = shownToIso(doc?.data?.get("child_birth_date").orEmpty())
    _state.update {
        // The form may be closed or replaced while requests run; then state stays unchanged.
        val f = it.fix?.takeIf { fix -> fix.requestId == form.requestId } ?: return@update it
        // пустые поля формы заполняем данными из анкеты
        val birthDate = f.birthDate.ifBlank { anketaDate }
        // Year is the first four characters of the ISO date, e.g. "2015-03-01" gives "2015".
        it.copy(
            fix =
                f.copy(
                    birthDate = birthDate,
                    middleName = f.middleName.ifBlank { middle },
                    initialBirthDate = f.initialBirthDate.ifBlank { anketaDate },
                    // год по умолчанию — из даты рождения
                    year = f.year.ifBlank { birthDate.take(4) },
                    initialMiddleName = middle,
                    // анкета считается заполненной, если сохранена или в ней есть дата рождения
                    docFilled = doc?.saved == true || anketaDate.isNotBlank(),
                    prefilling = false,
                    tutorLastName = me?.lastName?.takeUnless { n -> n.isBlank() } ?: names.getOrNull(0),
                    tutorFirstName = me?.firstName?.takeUnless { n -> n.isBlank() } ?: names.getOrNull(1),
                ),
        )
    }
    // поля предзаполнены — теперь грузим группы
    _state.value.fix?.let { if (it.requestId == form.requestId) loadFixGroups(it) }
}
