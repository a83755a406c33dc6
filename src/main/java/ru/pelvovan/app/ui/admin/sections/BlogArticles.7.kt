package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.poolScreenPadding

// Opens the editor for a new or existing article, and shows a header with loading
// or error state while the article is not yet available.
@Composable
private fun ArticleEditorPage(
    editing: String, titles: Map<String, String>, state: PoolSettingsState,
    vm: PoolSettingsViewModel, newRubric: String, onClose: () -> Unit,
) {
    // "new" opens an empty editor, the only case that receives newRubric.
    if (editing == "new") {
        ArticleEditor(null, titles, state, vm, onClose, newRubric)
        return
    }
    // Keyed on the id, so a different article triggers a new load.
    LaunchedEffect(editing) { vm.ensureArticle(editing) }
    // The state may still hold a previously opened article, so it is used only when its id
    // matches; otherwise the editor would open with another article's content.
    val article = state.article?.takeIf { it.id == editing }
    if (article == null) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            ScreenHeader("Полезная информация", onBack = onClose)
            // A recorded failure replaces the spinner; retry goes through openArticle.
            state.articleFailed?.let { err ->
                ErrorState("Статья не открылась", err, { vm.openArticle(editing) })
            } ?: Loading()
        }
        return
    }
    ArticleEditor(article, titles, state, vm, onClose)
}
