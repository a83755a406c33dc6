package ru.pelvovan.app.ui.common

import ru.pelvovan.app.data.remote.StartPlanAnswer

/**
 * Выбор даты старта на форме взятия группы: дата, ответ сервера [StartPlanAnswer] для неё,
 * флаг загрузки и текст ошибки. [unsupported] — сервер не поддерживает план первого месяца:
 * тогда выбор даты не требуется. Отправляем ровно [toSend].
 */
data class StartChoice(
    val date: String = "",
    val answer: StartPlanAnswer? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val unsupported: Boolean = false,
) {
    /** Дата старта для отправки. null — выбора ещё нет, ответа нет, или сервер не поддерживает план. */
    val toSend: String? get() = date.takeIf { it.isNotBlank() && answer != null && !unsupported }

    /** Можно ли отправлять: без группы или при неподдерживающем сервере выбор даты не нужен. */
    fun readyFor(groupId: String?): Boolean = groupId == null || unsupported || toSend != null
}
