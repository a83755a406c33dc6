package ru.pelvovan.app.data.remote

/** Панель оттока — пусто при ошибке. */
internal suspend fun ApiService.churnAsync(): List<ChurnMonth> =
    runCatching { financeChurn().items }.getOrElse { emptyList() }
