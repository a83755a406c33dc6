package ru.pelvovan.app.data.remote

/** Источник ролика для плеера: адрес файла, заголовки запроса (авторизация) и MIME. */
data class MediaFileSource(val url: String, val headers: Map<String, String>, val mime: String)
