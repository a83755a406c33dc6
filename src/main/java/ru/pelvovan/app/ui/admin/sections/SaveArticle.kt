package ru.pelvovan.app.ui.admin.sections

import kotlinx.coroutines.flow.update

import ru.pelvovan.app.data.remote.PoolArticleRequest
import ru.pelvovan.app.data.remote.addPoolArticle
import ru.pelvovan.app.data.remote.savePoolArticle

/** Сохранить статью: add при id == null, save иначе; id берётся из ответа сервера. */
suspend fun PoolSettingsViewModel.saveArticle(id: String?, body: PoolArticleRequest) {
    // If add or save throws, nothing below runs, so state, counters and the list stay untouched.
    val r = if (id == null) addPoolArticle(api, body) else savePoolArticle(api, id, body)
    articleRequest++
    articleWanted = r.article.id
    // articleDone changes only for a new article, with a fresh articleDoneRequest number each
    // time; edits keep the old value.
    _state.update {
        it.copy(
            articleEdit = r.article,
            articleDone = if (id == null) PoolArticleDone(++articleDoneRequest, null, r.article.id) else it.articleDone,
            err = null,
        )
    }
    // Reload runs after the state holds the server's copy.
    loadArticles()
}
