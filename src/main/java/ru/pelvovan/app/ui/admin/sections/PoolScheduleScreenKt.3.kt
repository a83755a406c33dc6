package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.PoolScheduleItem

// Body of the cell dialog: the lane header, the groups already in this hour with
// their coaches, the search field and the list of groups that can take the lane.
@Composable
private fun CellDialog(
    cell: Cell,
    sharable: List<PoolScheduleItem>,
    found: List<Group>,
    state: PoolScheduleState,
    query: MutableState<String>,
    chosen: MutableState<Group?>,
    share: MutableState<Boolean>,
    removing: MutableState<PoolScheduleItem?>,
    viewModel: PoolScheduleViewModel,
    onClose: () -> Unit,
) {
    // Capping the height at 420.dp keeps the dialog bounded however many groups and coaches the
    // cell holds. The rest scrolls.
    Column(
        // Высота ограничена, содержимое прокручивается.
        modifier = Modifier
            .heightIn(max = 420.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Text(
            "дорожка ${cell.lane}",
            color = neutral700,
            fontSize = 13.5.sp,
            lineHeight = 18.sp,
        )
        Spacer(modifier = Modifier.height(10.dp))
        if (sharable.isNotEmpty()) {
            // Only the first sharable item is named in the banner. Any further items in sharable
            // are not shown here.
            val occupying = sharable.first()
            val other = buildString {
                append("Дорожка занята: «")
                append(occupying.groupName)
                append('»')
                // The coach mark takes priority over the last name. When both are null the
                // parentheses are left out, e.g. «Дельфины» (Иванов) or just «Дельфины».
                val coachTag = occupying.coachMark ?: occupying.coachLastName
                if (coachTag != null) {
                    append(" (")
                    append(coachTag)
                    append(')')
                }
                append(". Новая группа поставится:")
            }
            Text(
                other,
                color = magenta700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
            Spacer(modifier = Modifier.height(6.dp))
            // Выбор: делить занятую дорожку или ставить на свободную.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The two buttons act as one toggle on share. The current choice is drawn as
                // Primary and the other as Secondary. When sharable is empty the toggle is hidden
                // and share keeps whatever value it already had.
                PoolButton(
                    "Делить дорожку",
                    onClick = { share.value = true },
                    variant = if (share.value) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                    small = true,
                )
                PoolButton(
                    "На свободную",
                    onClick = { share.value = false },
                    variant = if (!share.value) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                    small = true,
                )
            }
            Spacer(modifier = Modifier.height(10.dp))
        }

        cell.here.forEach { item ->
            Column(modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(item.groupName, style = MaterialTheme.typography.titleSmall)

                        val lessonStart = item.lessonStart
                        // The hint appears only when the lesson starts at a different time than
                        // the water slot. This avoids printing the same time twice.
                        val lessonHint =
                            if (lessonStart != null && lessonStart != item.startTime) {
                                "тренировка с $lessonStart"
                            } else null

                        // Строка деталей: тренер, начало тренировки, часы воды
                        // и пометка, если дорожка не указана.
                        val lineParts = buildList {
                            // A blank coach name is skipped just like null. This matches the check
                            // that shows the "тренер не назначен" block below.
                            item.coachName?.takeIf { it.isNotBlank() }?.let { add(it) }
                            lessonHint?.let { add(it) }
                            // Without endTime only the start is shown, e.g. "вода 07:00". With it
                            // the text becomes "вода 07:00–08:00".
                            add("вода ${item.startTime}${item.endTime?.let { "–$it" } ?: ""}")
                            if (item.lane == null) add("дорожка не указана")
                        }.joinToString(" · ")
                        Text(
                            lineParts,
                            color = neutral700,
                            fontSize = 13.sp,
                            lineHeight = 17.sp,
                        )
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    // The button only records the item in removing. Nothing is deleted directly
                    // from this click.
                    PoolButton(
                        "Убрать",
                        onClick = { removing.value = item },
                        variant = PoolButtonVariant.Ghost,
                        destructive = true,
                        small = true,
                    )
                }

                // Слот без тренера: предлагаем назначить тренера прямо здесь.
                if (item.coachName.isNullOrBlank()) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Tag("тренер не назначен", RowStatus.Crit)

                    Spacer(modifier = Modifier.height(6.dp))
                    // With no coaches the FlowRow below draws nothing, so this text is the only
                    // guidance shown. Which message appears depends on whether loading failed.
                    if (state.coaches.isEmpty()) {
                        val text = if (state.coachesFailed)
                            "Не удалось загрузить список тренеров — потяните экран вниз."
                        else
                            "Тренеров нет в списке — их заводит владелец в разделе «Персонал»."
                        Text(
                            text,
                            color = neutral700,
                            fontSize = 13.sp,
                            lineHeight = 17.sp,
                        )
                    } else {
                        Text(
                            "Назначить тренера группе:",
                            color = neutral700,
                            fontSize = 13.sp,
                            lineHeight = 17.sp,
                            modifier = Modifier.padding(bottom = 6.dp),
                        )
                    }

                    // Тренеров может быть много — кнопки переносятся на следующие строки.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // The label falls back to the phone when the name is null or blank.
                        state.coaches.forEach { coach ->
                            PoolButton(
                                coach.name?.takeIf { it.isNotBlank() } ?: coach.phone,
                                onClick = { assignCoach(viewModel, item, coach, onClose) },
                                variant = PoolButtonVariant.Secondary,
                                small = true,
                            )
                        }
                    }
                }
            }
        }

        // Заголовок поиска зависит от того, занят ли уже этот час.
        Text(
            if (cell.here.isEmpty()) "Какая группа встанет в эту воду" else "Поставить в этот час ещё группу",
            color = ink.copy(alpha = 0.7f),
            fontSize = 12.sp,
            lineHeight = 15.sp,
            modifier = Modifier.padding(bottom = 5.dp),
        )
        PoolField(
            query.value,
            { query.value = it },
            placeholder = "название или тренер",
        )
        Spacer(modifier = Modifier.height(8.dp))
        if (found.isEmpty()) {
            // Пусто: фильтр отсёк всё, список не загрузился или групп нет.
            val text = when {
                state.groups.isNotEmpty() -> "Ничего не нашлось"
                state.groupsFailed -> "Не удалось загрузить список групп — потяните экран вниз."
                else -> "Групп нет — их заводят в разделе «Группы»."
            }
            Text(
                text,
                color = neutral700,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
        // At most 20 matches are drawn. Any beyond that are reached only by narrowing the query.
        found.take(20).forEach { g ->
            val selected = chosen.value?.id == g.id
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { chosen.value = if (selected) null else g }
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        g.name,
                        style = MaterialTheme.typography.titleSmall,
                        color = if (selected) cyan700 else ink,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    val leadText = g.coachName?.takeIf { it.isNotBlank() } ?: "без тренера"
                    Text(
                        "$leadText · ${g.enrolled}/${g.capacity}",
                        color = neutral700,
                        fontSize = 13.sp,
                        lineHeight = 17.sp,
                    )
                }
                // Выбранная группа отмечается прямо в строке.
                if (selected) {
                    Spacer(modifier = Modifier.width(8.dp))
                    Tag("выбрана", RowStatus.Wait)
                }
            }
        }

        // Час уже занят — подсказываем, куда встанет новая группа.
        if (cell.here.isNotEmpty()) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                "Эта дорожка занята — группа встанет на ближайшую свободную в тот же час.",
                color = neutral700,
                fontSize = 13.sp,
                lineHeight = 17.sp,
            )
        }
    }
}
