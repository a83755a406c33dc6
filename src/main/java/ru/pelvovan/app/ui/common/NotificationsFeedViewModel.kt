/*
 * Holds the notification feed screen's state in one StateFlow and changes it only through
 * copy-based updates, most of them made from coroutines in viewModelScope. Creating the model
 * loads the feed, marks unread entries read on the server and keeps their ids as fresh; later
 * loads replace the item list. Removal, clearing, file viewing and review replies each change
 * state first (a loading flag or an optimistic edit), then call the API and apply its result or an
 * error message. Late results for the file viewer or reply dialog are ignored once the user has
 * closed or switched it.
 */
package ru.pelvovan.app.ui.common

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.NotificationItem
import ru.pelvovan.app.data.remote.ReviewCard
import ru.pelvovan.app.data.remote.userMessage

/**
 * Лента уведомлений: список, прочитанность, удаление записей и всей ленты,
 * просмотр файлов и ответы на отзывы.
 */
class NotificationsFeedViewModel(
    private val api: ApiService,
) : ViewModel() {

    /**
     * Single source of screen state; update applies each change atomically, so writes from
     * parallel coroutines do not overwrite each other's fields.
     */
    private val _state = MutableStateFlow(FeedState())
    val state: StateFlow<FeedState> = _state.asStateFlow()

    init {
        // The first load marks read, so opening the screen turns unread entries into highlighted
        // fresh ones.
        refresh(markRead = true)
    }

    /** Обновить ленту, не помечая прочитанным. */
    fun refresh() = refresh(markRead = false)

    /**
     * Перечитать ленту, пометить непрочитанное прочитанным и добавить его к свежим.
     */
    suspend fun reload() {
        // On fetch failure it returns silently, leaving loading and error as they were.
        val items = runCatching { api.notifications(limit = 200).items }.getOrNull() ?: return
        _state.update { it.copy(loading = false, items = items, error = null) }
        // Unread ids come from the list just fetched: if items 1, 2 and 3 arrive with 2 and 3
        // unread, fresh gains {2, 3}.
        val unread = items.filter { it.readAt == null }.map { it.id }.toSet()
        if (unread.isEmpty()) return
        // onFailure is inline, so this return leaves reload: fresh is not extended and no second
        // fetch happens.
        runCatching { api.markNotificationsRead() }.onFailure { return }
        // Adds to the existing fresh set, whereas the initial load replaces it.
        _state.update { it.copy(fresh = it.fresh + unread) }
        // Re-fetches so the items carry the read state the server now has.
        reloadQuietly()
    }

    /**
     * Loading is set and error cleared before the coroutine starts, so the screen reacts at once.
     */
    private fun refresh(markRead: Boolean) {
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching { api.notifications(limit = 200).items }
                .onSuccess { items ->
                    // Запоминаем непрочитанное до mark-read, чтобы выделить его как свежее.
                    _state.update { it.copy(loading = false, items = items) }
                    if (markRead) {
                        // Fresh is replaced only if marking read succeeds; if it fails, the list
                        // stays as loaded with no highlight.
                        val unreadIds = items.filter { it.readAt == null }.map { it.id }.toSet()
                        if (unreadIds.isNotEmpty() && runCatching { api.markNotificationsRead() }.isSuccess) {
                            _state.update { it.copy(fresh = unreadIds) }
                            reloadQuietly()
                        }
                    }
                }
                .onFailure { e -> _state.update { it.copy(loading = false, error = userMessage(e)) } }
        }
    }

    /** Перечитать список без флага загрузки. При сбое остаётся то, что уже на экране. */
    private suspend fun reloadQuietly() {
        val items = runCatching { api.notifications(limit = 200).items }.getOrNull() ?: return
        _state.update { it.copy(items = items) }
    }

    /** Удалить запись. Оптимистично убираем из списка, при сбое — перечитываем ленту. */
    fun remove(item: NotificationItem) {
        // Drops the entry by id before the server answers.
        _state.update { st -> st.copy(items = st.items.filterNot { it.id == item.id }) }
        viewModelScope.launch {
            runCatching { api.removeNotification(item.id.toString()) }
                .onFailure { e ->
                    _state.update { it.copy(error = userMessage(e)) }
                    // Re-fetches the list without marking read, bringing back an entry the server
                    // kept.
                    refresh()
                }
        }
    }

    /** Очистить ленту: прочитанное (`all=false`) или всё (`all=true`). */
    fun clear(all: Boolean) {
        viewModelScope.launch {
            runCatching {
                if (all) {
                    api.clearNotifications()
                    // The full clear gives no count, so 0 stands in and the message relies on the
                    // all branch coming first.
                    0
                } else {
                    api.clearReadNotifications().removed
                }
            }.onSuccess { removed ->
                _state.update {
                    it.copy(
                        message = when {
                            all -> "Лента очищена"
                            // Any count above 0 is shown with the three Russian word forms passed
                            // to plural; 0 falls to the nothing-to-remove message.
                            removed > 0 -> "Убрано: ${plural(removed, "сообщение", "сообщения", "сообщений")}"
                            else -> "Убирать было нечего"
                        },
                    )
                }
                // Re-fetches after a successful clear, showing the loading flag.
                refresh()
            }.onFailure { e -> _state.update { it.copy(error = userMessage(e)) } }
        }
    }

    /** Скачать файл из уведомления и показать его. */
    fun openFile(id: String, title: String) {
        // The viewer opens in a loading state. If `closeFile` or another `openFile` runs first, the
        // result is dropped because `viewing` is no longer this viewer.
        val opened = ViewedFile(id, title, loading = true)
        _state.update { it.copy(viewing = opened) }
        viewModelScope.launch {
            // The check uses reference identity, so reopening the same id and title builds a new
            // instance and the older response is still dropped.
            runCatching { api.fileBytes(id) }
                .onSuccess { (bytes, mime) ->
                    _state.update { if (it.viewing !== opened) it else it.copy(viewing = opened.copy(loading = false, bytes = bytes, mime = mime)) }
                }
                .onFailure { e -> _state.update { if (it.viewing !== opened) it else it.copy(viewing = null, error = userMessage(e)) } }
        }
    }


    /**
     * Setting viewing to null also makes a pending download's update a no-op.
     */
    fun closeFile() = _state.update { it.copy(viewing = null) }

    /** Открыть окно ответа на отзыв; карточка освежается с сервера. */
    fun openReview(reviewId: String) {
        // Те же данные, что уже на экране, показываются сразу; сеть лишь освежает.
        val inFeed = _state.value.items.firstOrNull { n ->
            n.answerableReviewId.sameReview(reviewId)
        }?.review
        // card is null when no feed entry matches, so the dialog then starts with only a loading
        // state.
        _state.update { it.copy(replying = ReviewReplyState(reviewId, card = inFeed, loading = true)) }
        viewModelScope.launch {
            // Results are matched by reviewId, not by instance: reopening the same review accepts
            // either response. Success also writes the fresh card into the feed entries.
            runCatching { api.review(reviewId) }
                .onSuccess { fresh ->
                    _state.update { st ->
                        if (st.replying?.reviewId != reviewId) st
                        else st.copy(
                            replying = st.replying?.copy(card = fresh, loading = false, error = null),
                            items = st.items.withReview(reviewId, fresh),
                        )
                    }
                }
                .onFailure { e ->
                    val why = userMessage(e)
                    _state.update { st ->
                        if (st.replying?.reviewId != reviewId) st
                        else st.copy(replying = st.replying?.copy(
                            loading = false,
                            // Есть данные из ленты — показываем их без ошибки; нет — сообщаем.
                            error = if (st.replying?.card == null) "Отзыв не загрузился: $why" else null,
                        ))
                    }
                }
        }
    }

    /** Отправить ответ. Пустой или уже отправляемый — игнорируем. */
    fun sendReply(text: String) {
        // Does nothing when no reply dialog is open.
        val current = _state.value.replying ?: return
        val cleanText = text.trim()
        // Whitespace-only text trims to empty; the sending flag blocks a double submit.
        if (cleanText.isEmpty() || current.sending) return
        _state.update { it.copy(replying = current.copy(sending = true, error = null)) }
        viewModelScope.launch {
            // Uses the reviewId and card captured when the reply was sent.
            runCatching { api.replyToReview(current.reviewId, cleanText) }
                .onSuccess { resp ->
                    // Сервер не вернул карточку — отмечаем ответ локально, сохраняя эскалацию.
                    val updated = resp.review ?: (current.card ?: ReviewCard(reviewId = current.reviewId)).copy(
                        replied = true,
                        replyText = cleanText,
                        state = if (current.card?.state != "escalated") "answered" else "escalated",
                    )
                    // With no card anywhere, the result is a ReviewCard with just the reviewId,
                    // replied true and state answered, since a null state is not escalated.
                    _state.update { st ->
                        st.copy(
                            items = st.items.withReview(current.reviewId, updated),
                            replying = null,
                            message = "Ответ отправлен — родитель получит уведомление",
                        )
                    }
                }
                .onFailure { e ->
                    val why = userMessage(e)
                    // The dialog stays open with the error and sending off, so the user can retry.
                    _state.update { st ->
                        st.copy(replying = st.replying?.copy(sending = false, error = why))
                    }
                }
        }
    }

    fun closeReview() {
        // Closing is refused while a reply is being sent, so the dialog stays open until the
        // request finishes.
        _state.update { st -> if (st.replying?.sending == true) st else st.copy(replying = null) }
    }

    /**
     * Called after the UI has shown a message, so it does not show again.
     */
    fun clearMessage() = _state.update { it.copy(message = null) }
}
