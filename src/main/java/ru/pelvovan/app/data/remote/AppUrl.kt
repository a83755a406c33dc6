package ru.pelvovan.app.data.remote

/** Полный адрес запроса: базовый URL API (с "/" на конце) плюс относительный путь. */
fun appUrl(base: String, path: String): String = base.trimEnd('/') + "/" + path.trimStart('/')
