package ru.pelvovan.app.ui.client

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Последнее намерение тапа по пушу. Если [type] пуст, но есть id уведомления,
 * используется [FEED].
 */
internal object PushTap {
    /** Тип намерения, ведущий в ленту уведомлений. */
    const val FEED = "notification"

    private val _type = MutableStateFlow<String?>(null)
    val type: StateFlow<String?> = _type

    /** Дата в формате yyyy-MM-dd, иначе null. */
    var date: String? = null
        private set

    var sessionId: String? = null
        private set

    var reviewId: String? = null
        private set

    var notificationId: Long? = null
        private set

    fun offer(type: String?, date: String? = null, sessionId: String? = null, reviewId: String? = null, notificationId: Long? = null) {
        // A blank type with a notification id falls back to FEED; with neither, the offer is
        // ignored and earlier values stay.
        val t = type?.takeIf { it.isNotBlank() } ?: if (notificationId != null) FEED else null
        t ?: return
        this.date = date?.takeIf { it.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) }
        this.sessionId = sessionId?.takeIf { it.isNotBlank() }
        this.reviewId = reviewId?.takeIf { it.isNotBlank() }
        this.notificationId = notificationId
        // Set after the fields so that a collector reacting to the new type reads the matching
        // date and ids.
        _type.value = t
    }

    fun consume() { _type.value = null; date = null; sessionId = null; reviewId = null; notificationId = null }
}
