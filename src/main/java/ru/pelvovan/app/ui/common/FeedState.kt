package ru.pelvovan.app.ui.common

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.data.remote.NotificationItem
import ru.pelvovan.app.data.remote.ReviewCard

/** Состояние ленты уведомлений. [fresh] — записи, помеченные прочитанными при этом открытии. */
data class FeedState(
    val loading: Boolean = false,
    val items: List<NotificationItem> = emptyList(),
    val error: String? = null,
    val fresh: Set<Long> = emptySet(),
    val message: String? = null,
    val viewing: ViewedFile? = null,
    val replying: ReviewReplyState? = null,
)

/** Окно ответа на отзыв: карточка (из ленты или с сервера), загрузка, отправка, ошибка. */
data class ReviewReplyState(
    val reviewId: String,
    val card: ReviewCard? = null,
    val loading: Boolean = false,
    val sending: Boolean = false,
    val error: String? = null,
)

/** Отзыв, который пуш просит открыть в окне ответа; лента забирает его через [consume]. */
object ReviewToAnswer {
    private val _id = MutableStateFlow<String?>(null)
    val id: StateFlow<String?> = _id.asStateFlow()

    fun offer(reviewId: String) { _id.value = reviewId }

    fun consume() { _id.value = null }
}
