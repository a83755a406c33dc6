package ru.pelvovan.app.data.local

import kotlinx.serialization.Serializable
import ru.pelvovan.app.data.remote.Session

/** Снимок смены: сеансы и ростеры по id сеанса. */
@Serializable
data class ShiftSnapshot(
    val savedAt: String,
    val sessions: List<Session> = emptyList(),
    val rosters: Map<String, RosterSnapshot> = emptyMap(),
)
