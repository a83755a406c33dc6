package ru.pelvovan.app.ui.admin.sections

import kotlinx.coroutines.flow.update
import ru.pelvovan.app.data.remote.NewsCreateRequest
import ru.pelvovan.app.data.remote.NewsEditRequest
import ru.pelvovan.app.data.remote.createNews
import ru.pelvovan.app.data.remote.editNews
import ru.pelvovan.app.data.remote.publishNews
import ru.pelvovan.app.data.remote.unpublishNews
import ru.pelvovan.app.data.remote.userMessage

/** Сохранение черновика: текст и видимость согласуются. Создание сразу опубликованной новости не дёргает лишний
 *  publish; публикация и снятие с публикации идут ПОСЛЕ записи текста. Любой сбой показывается: если текст уже
 *  сохранён, а статус — нет, админ узнаёт об этом, а лента обновляется. Редактор закрывается только тогда, когда
 *  в нём всё ещё открыт черновик той же сессии. */
internal suspend fun NewsViewModel.saveNewsDraft(
  draft: NewsDraft,
  title: String,
  body: String,
  ids: List<String>,
  publish: Boolean?,
  session: Long,
) {
  // Set only after create or edit returns, so a failure report can tell unwritten text from a
  // failed status change.
  var saved = false
  val id = draft.id
  val r =
    runCatching {
      if (id == null) {
        // Visibility goes into the create request itself; null or false creates it unpublished,
        // with no extra call.
        api.createNews(NewsCreateRequest(title, body, ids, publish == true))
        saved = true
        return@runCatching
      }
      api.editNews(id, NewsEditRequest(title, body, ids))
      saved = true
      // Status calls run only when visibility actually changes; null keeps it as is.
      if (publish == true && !draft.published) {
        api.publishNews(id)
      } else if (publish == false && draft.published) {
        api.unpublishNews(id)
      }
    }
  r.fold(
    onSuccess = {
      val how = when {
        publish == true -> "Опубликована — уже на сайте"
        publish == null -> "Сохранено, на сайте уже новая версия"
        draft.published -> "Сохранено и снято с сайта"
        else -> "Черновик сохранён"
      }
      if (_state.value.editor?.session == session) thumbsJob?.cancel()
      _state.update {
        // A later session open in the editor must not be closed or lose its previews.
        if (it.editor?.session == session) {
          it.copy(
            info = how,
            editor = null,
            busy = false,
            previews = emptyMap(),
          )
        } else {
          // другая новость уже открыта — не затираем её; thumbsJob здесь не трогаем
          it.copy(info = how, busy = false)
        }
      }
      refresh()
    },
    onFailure = { e ->
      val reason = e.userMessage()
      _state.update {
        it.copy(
          info = if (saved) "Текст сохранён, но статус не сменился: $reason" else reason,
          // текст уже записан — у открытого черновика той же сессии сбрасывается флаг несохранённых правок
          editor = if (saved && it.editor?.session == session) it.editor?.copy(dirty = false) ?: it.editor else it.editor,
          busy = false,
        )
      }
      if (saved) refresh()
    },
  )
}
