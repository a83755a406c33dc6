package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.AuditEntry

/** Половина журнала: что делали сотрудники или что делали семьи; [key] уходит в запрос. */
enum class JournalHalf(val key: String, val title: String) {
    Staff("staff", "Сотрудники"),
    Clients("clients", "Клиенты"),
}

/** Журнал действий: фильтры, лента, загрузка, ошибка, сообщение и отменяемая сейчас запись. */
data class JournalState(
    val half: JournalHalf = JournalHalf.Staff,
    val onlyUndoable: Boolean = false,
    val query: String = "",
    val loading: Boolean = true,
    val items: List<AuditEntry> = emptyList(),
    val error: String? = null,
    val message: String? = null,
    val undoing: String? = null,
)
