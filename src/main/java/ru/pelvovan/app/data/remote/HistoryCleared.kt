package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Сколько записей истории ребёнка удалено. */
@Serializable
data class HistoryCleared(val visits: Int = 0, val subscriptions: Int = 0, val certificates: Int = 0)
