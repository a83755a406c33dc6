package ru.pelvovan.app.data.remote

/** Список сотрудников для панели; пусто при ошибке. */
internal suspend fun ApiService.coachesAsync(): List<StaffBoardMember> =
    runCatching { staffBoard().items }.getOrElse { emptyList() }
