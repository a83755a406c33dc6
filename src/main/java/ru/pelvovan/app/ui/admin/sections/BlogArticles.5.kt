package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.PoolArticleRow

/** A modal to pick an existing rubric or create a fresh one. */
@Composable
private fun RubricChoiceDialog(
    current: PoolRubric?,
    all: List<PoolRubric>,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit,
    onCreate: () -> Unit,
) {
    // An empty key stands for "no rubric" and is always the first choice, so the current rubric
    // can always be cleared.
    val choices = buildList {
        add(RubricChoice("", "Без рубрики"))
        // An inactive current rubric gets its own entry, marked as hidden from the site, so the
        // present choice is still listed with its check mark.
        if (current != null && !current.active) {
            add(RubricChoice(current.key, "${current.title} (скрыта с сайта)"))
        }
        all.forEach { add(RubricChoice(it.key, it.title)) }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
        title = { Text("Рубрика") },
        text = {
            Column {
                choices.forEach { c ->
                    val selected = (c.key.ifEmpty { null } == current?.key) ||
                        (c.key.isEmpty() && current == null)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = { onPick(c.key) })
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Text(c.label, color = ink, fontSize = 15.sp)
                        if (selected) Text("✓", color = cyan700, fontSize = 17.sp)
                    }
                }
                Spacer(Modifier.height(4.dp))
                PoolButton(
                    label = "+ Новая рубрика",
                    onClick = onCreate,
                    variant = PoolButtonVariant.Secondary,
                    fullWidth = true,
                )
            }
        },
    )
}

private data class RubricChoice(val key: String, val label: String)

/** Admin row for one blog article: cover preview, title, lead, rubric, status and
 *  last update, with move and edit controls. */
@Composable
private fun ArticleRow(
    item: PoolArticleRow,
    state: PoolSettingsState,
    first: Boolean,
    last: Boolean,
    onMove: (Int) -> Unit,
    onEdit: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().poolBlock()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onEdit),
            verticalAlignment = Alignment.Top,
        ) {
            // The preview and its spacer sit inside the same let, so an article without a cover
            // leaves no gap before the text.
            item.cover?.let { cov ->
                MediaPreview(
                    mime = cov.mime,
                    thumb = state.thumbs[cov.id],
                    failed = state.thumbsFailed.contains(cov.id),
                    size = 56.dp,
                )
                Spacer(Modifier.width(12.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(
                    item.title,
                    color = ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 21.sp,
                )
                // A null or blank lead is skipped entirely rather than drawn as an empty line.
                item.lead?.takeIf { it.isNotBlank() }?.let { lead ->
                    Text(
                        lead,
                        color = neutral700,
                        fontSize = 13.5.sp,
                        lineHeight = 18.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                val rub = item.rubric
                // An inactive rubric is named but flagged as removed, since the site then shows
                // the article without a rubric. Only an active rubric gets the accent colour.
                val rubricText = when {
                    rub == null -> "без рубрики"
                    !rub.active -> "рубрику «${rub.title}» убрали — на сайте без рубрики"
                    else -> rub.title
                }
                Text(
                    rubricText,
                    color = if (rub != null && rub.active) cyan700 else neutral700,
                    fontSize = 12.5.sp,
                    lineHeight = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 2.dp),
                )
                // Status tag and the last-update stamp side by side; the stamp is cut
                // with an ellipsis when it does not fit.
                Row(
                    modifier = Modifier.padding(top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Tag(
                        label = if (item.published) "на сайте" else "черновик",
                        status = if (item.published) RowStatus.Ok else RowStatus.Info,
                    )
                    // Without an update time the stamp is omitted. The editor name is appended
                    // only when non-blank, for example "обновлено <date> · name".
                    item.updatedAt?.let { at ->
                        val who = item.updatedBy?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""
                        Text(
                            "обновлено ${formatDate(at)}$who",
                            color = neutral700,
                            fontSize = 12.5.sp,
                            lineHeight = 16.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(start = 8.dp),
                        )
                    }
                }
            }
        }
        // The move buttons pass offsets of -1 and +1. Up is disabled on the first row and down on
        // the last, so these buttons never request a move past either end.
        Row(verticalAlignment = Alignment.CenterVertically) {
            PoolButton(
                label = "↑ Выше",
                onClick = { onMove(-1) },
                variant = PoolButtonVariant.Ghost,
                enabled = !first,
                compact = true,
            )
            PoolButton(
                label = "↓ Ниже",
                onClick = { onMove(1) },
                variant = PoolButtonVariant.Ghost,
                enabled = !last,
                compact = true,
            )
            Spacer(Modifier.weight(1f))
            PoolButton(
                label = "Изменить",
                onClick = onEdit,
                variant = PoolButtonVariant.Secondary,
                compact = true,
            )
        }
    }
}
