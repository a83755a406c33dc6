package ru.pelvovan.app.data.remote

/** LTV с параметрами по умолчанию — null при ошибке. */
internal suspend fun ApiService.ltvAsync(): LtvResponse? =
    runCatching { financeLtv() }.getOrNull()
