package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.data.remote.BlogRubricOption
import ru.pelvovan.app.data.remote.PoolArticleRow

/**
 * Only the item's id is passed on, together with the shown ids and the step d, unchanged.
 */
private fun moveArticleAt(vm: PoolSettingsViewModel, item: PoolArticleRow, shownIds: List<String>, d: Int) {
    vm.moveArticle(item.id, d, shownIds)
}


// An unknown rubric id falls back to the "all articles" label.
private fun rubricFilterLabel(filter: String, options: List<BlogRubricOption>): String = when(filter) {
    "all" -> "Все статьи"
    "none" -> "Без рубрики"
    else -> options.firstOrNull { it.id == filter }?.title ?: "Все статьи"
}


@Composable
private fun RubricFilterRow(label: String, count: Int, onChoose: () -> Unit, onReset: (() -> Unit)?) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The column takes the width the buttons leave, and tapping the label calls onChoose, the
        // same action as the "Выбрать" button.
        Column(modifier = Modifier.weight(1f).clickable(onClick = onChoose)) {
            Text(text = "РУБРИКА", color = cyan700, style = MaterialTheme.typography.labelSmall)
            // The count picks its noun form through plural, and a long rubric title is cut to two
            // lines with an ellipsis.
            Text(text = "${label} · ${plural(count, "статья", "статьи", "статей")}", color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        // The "Все" reset button is shown only when onReset is given, so passing null hides it.
        if ((onReset != null)) {
            PoolButton(text = "Все", onClick = onReset, variant = PoolButtonVariant.Ghost, compact = true)
        }
        PoolButton(text = "Выбрать", onClick = onChoose, variant = PoolButtonVariant.Secondary, compact = true)
    }
}
