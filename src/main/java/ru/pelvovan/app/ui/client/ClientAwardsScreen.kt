/*
 * Shows a client's awards screen built from the ClientViewModel state, and reloads awards each
 * time the selected athlete's id changes. ClientAwardsScreen chooses between a full-screen loading
 * view, an error view with retry, and a pull-to-refresh lazy list. awardsContent fills that list
 * in a fixed order: header, counters, level, cup progress, hero progress, the selected athlete's
 * hall titles, award rules and up to 30 received awards. Small private composables draw each kind
 * of row, and awardName turns an award's kind, tier, reason and note into its title. The State
 * object itself is passed down, so awardsHeader and the hall filter read its current value
 * themselves.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.jetbrains.compose.resources.DrawableResource
import ru.pelvovan.app.core.design.AwardIcon
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.ProgressBar
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.awardImage
import ru.pelvovan.app.core.design.awardImageByName
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.mascotImage
import ru.pelvovan.app.core.design.neutral600
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.nominationImage
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.AwardItem
import ru.pelvovan.app.data.remote.AwardLevel
import ru.pelvovan.app.data.remote.AwardsResponse
import ru.pelvovan.app.data.remote.HallTitle

@Composable
fun ClientAwardsScreen(viewModel: ClientViewModel, onBack: (() -> Unit)? = null) {
    // The State holder is kept, not only its value, because awardsContent and awardsHeader take it
    // as a parameter and read state.value directly.
    val stateDelegate = viewModel.state.collectAsStateWithLifecycle()
    val state by stateDelegate
    val awards = state.awards
    val selected = state.selected
    // Перезагружаем успехи при смене выбранного атлета.
    LaunchedEffect(selected?.id) { viewModel.loadAwards() }
    // The order of the gates matters. Loading shows while athletes are still loading and none are
    // known yet, then during the first awards load. The error shows only when no awards response
    // was ever received. Once awards exist, a pending or failed reload keeps the old data on
    // screen.
    if (state.loading && state.athletes.isEmpty()) { Loading(); return }
    if (state.awardsLoading && awards == null) { Loading(); return }
    // Retry calls loadAwards only, not refresh, so the athletes list is not reloaded from here.
    if (state.awardsFailed && awards == null) {
        ErrorState("Успехи не загрузились", "Проверьте интернет и попробуйте ещё раз.", viewModel::loadAwards)
        return
    }
    // Все счётчики нулевые → пустое состояние вместо нулевых плашек.
    val empty = awards != null && awards.medals == 0 && awards.symbols == 0 &&
        awards.cups == 0 && awards.trophies == 0
    // A null response counts as zero symbols. This flag gates the sun counter, the hero counter
    // and the whole hero section.
    val hasSymbols = (awards?.symbols ?: 0) > 0
    // Pull-to-refresh calls refresh and then loadAwards. The spinner follows state.loading only,
    // not awardsLoading.
    PoolRefreshBox(refreshing = state.loading, onRefresh = { viewModel.refresh(); viewModel.loadAwards() }) { LazyColumn(Modifier.fillMaxWidth()) {
        awardsContent(empty, awards, hasSymbols, onBack, stateDelegate)
    } }
}

// Содержимое списка наград: шапка, итоги медалей и кубков, уровень, герой,
// титулы зала выбранного спортсмена, правила и лента наград.
private fun LazyListScope.awardsContent(
    empty: Boolean,
    awards: AwardsResponse?,
    hasSymbols: Boolean,
    onBack: (() -> Unit)?,
    stateDelegate: State<ClientState>,
) {
    // The header is always the first item, even when the empty state or no data follows.
    item {
        awardsHeader(onBack, stateDelegate)
    }
    // empty is false while awards is null, so this message appears only after a loaded response
    // with all four counters at zero. The counters row is still drawn below it.
    if (empty) {
        item {
            EmptyState(
                title = "Наград пока нет",
                text = "Медали, кубки и солнышки выдаёт тренер на тренировке — они появятся здесь.",
            )
        }
    }
    item {
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = poolScreenPadding, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Medals and cups always show, as 0 when there is no response. Count then draws their
            // icons faded because the value is zero.
            Count(awards?.medals ?: 0, "медалей", awardImage("medal"))
            Count(awards?.cups ?: 0, "кубков", awardImage("cup", tier = "gold"))
            // Трофеи показываем только тогда, когда они есть.
            if ((awards?.trophies ?: 0) > 0) Count(awards?.trophies ?: 0, "трофеев", awardImage("trophy"))
            // Солнышки и герои — только когда у спортсмена есть символы.
            if (awards != null && hasSymbols) {
                Count(awards.symbols, "солнышек", awardImage("symbol", tier = "sun"))
                // Героев показываем, только когда кто-то уже собран.
                if (awards.mascotsDone > 0) {
                    Count(awards.mascotsDone, "героев собрано", mascotImage(awards.mascotsDone))
                }
            }
        }
    }
    // The level block and its rows appear only when the response lists at least one level.
    if (awards != null && awards.levels.isNotEmpty()) {
        item {
            Column(modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 0.dp)) {
                SectionKicker("Уровень · ${awards.level}")
                // A null nextLevel means the top level is reached. A null nextLevelRule leaves an
                // empty rule before the period, while cupsToNext is shown exactly as received.
                Text(
                    text = awards.nextLevel?.let { level ->
                        "Следующий — «$level»: ${awards.nextLevelRule ?: ""}. Осталось кубков: ${awards.cupsToNext}."
                    } ?: "Выше только новый сезон.",
                    color = neutral700,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                )
            }
        }
        // Keys are built from level titles, so titles must be unique within levels, because
        // LazyColumn rejects duplicate keys.
        items(awards.levels, key = { "level-${it.title}" }) { LevelRow(it) }
    }
    // A null or negative perCup becomes 0. Zero hides the section, so the modulo and division
    // below never use zero.
    val perCup = awards?.perCup?.coerceAtLeast(0) ?: 0
    if (awards != null && perCup > 0 && (awards.medals > 0 || awards.cups > 0)) {
        item {
            Column(modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 0.dp)) {
                SectionKicker("До нового кубка")
                Text(
                    text = "Осталось ${awards.toNextCup} — кубок появится сам",
                    color = ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 21.sp,
                )
                Spacer(Modifier.height(8.dp))
                // Доля медалей в текущем цикле до следующего кубка.
                val inCycle = awards.medals % perCup
                ProgressBar(inCycle.toFloat() / perCup)
            }
        }
    }

    // perMascot is clamped the same way as perCup. A zero value hides the hero block, which keeps
    // the division at the bar from using zero.
    val mascotNeed = awards?.perMascot?.coerceAtLeast(0) ?: 0
    if (awards != null && mascotNeed > 0 && hasSymbols) {
        item {
            Column(modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 0.dp)) {
                SectionKicker("Герой")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // mascotImage gets the number of completed heroes, including 0, so the
                    // not-yet-collected state also has an image.
                    AwardIcon(mascotImage(awards.mascotsDone), size = 56.dp)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(
                            text = if (awards.mascotsDone > 0) {
                                "Собрано героев: ${awards.mascotsDone}"
                            } else {
                                "Герой не собран"
                            },
                            color = ink,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 21.sp,
                        )
                        Text(
                            text = "Частей: ${awards.mascotParts} из $mascotNeed",
                            color = neutral700,
                            fontSize = 14.sp,
                            lineHeight = 19.sp,
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Example: 3 parts with mascotNeed 5 give 0.6. mascotParts is used as received and
                // is not clamped here.
                ProgressBar(awards.mascotParts.toFloat() / mascotNeed)
            }
        }
    }

    // Титулы зала только выбранного спортсмена.
    val myTitles = clientAwardsState(stateDelegate).hall.filter {
        // Each element is compared with the selected id from the current state value, which is
        // read again for every title.
        it.athleteId == clientAwardsState(stateDelegate).selected?.id
    }
    if (myTitles.isNotEmpty()) {
        item {
            SectionKicker("Капитан зала", Modifier.padding(horizontal = poolScreenPadding))
        }
        // The prefixes "mine-", "level-" and "award-" keep keys from different sections apart
        // within the same LazyColumn.
        items(myTitles, key = { "mine-${it.id}" }) { title ->
            HallRow(title)
        }
    }

    item {
        Column(modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 0.dp)) {
            SectionKicker("Как получить награду")
            Text(
                "Награды выдаёт тренер на тренировке",
                modifier = Modifier.padding(bottom = 6.dp),
                color = neutral700,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
            // The rule rows are fixed and always shown, whether or not awards loaded. Only the cup
            // and trophy thresholds come from the response.
            Rule(
                awardImage("medal", "attendance"),
                "Медаль за тренировку",
                "всем, кто был — ставится сама вместе с отметкой",
            )
            Rule(
                awardImage("medal", "discipline"),
                "Медаль за дисциплину",
                "другого вида, даёт тренер, когда считает нужным",
            )
            Rule(
                awardImage("medal", "effort"),
                "Медаль за старание",
                "за работу на тренировке — даже если ещё не получилось",
            )
            Rule(
                awardImage("medal", "progress"),
                "Новый навык",
                "медаль с названием навыка, который написал тренер",
            )
            // Without a response the text falls back to 10. This shows the raw perCup, while the
            // progress section uses the clamped value.
            Rule(
                awardImage("cup", tier = "gold"),
                "Кубок",
                "${awards?.perCup ?: 10} медалей",
            )
            Rule(
                awardImage("trophy"),
                "Трофей чемпиона",
                "${awards?.perTrophy ?: 10} кубков",
            )
        }
    }

    // Награды вида "cloud" в ленту не попадают.
    val received = awards?.items.orEmpty().filter { it.kind != "cloud" }
    // The feed section, including its kicker, is skipped when nothing remains after filtering.
    if (received.isNotEmpty()) {
        item {
            SectionKicker("Лента наград", Modifier.padding(horizontal = poolScreenPadding))
        }
        // Only the first 30 filtered awards are listed, in response order. Each is keyed by its
        // id, so ids must be unique.
        items(received.take(30), key = { "award-${it.id}" }) { award ->
            AwardRow(award)
        }
    }
    // A trailing spacer keeps the last row off the bottom edge of the list.
    item { Spacer(Modifier.height(20.dp)) }
}

/**
 * This public wrapper exposes Count with a required image and the default faded-at-zero alpha.
 */
@Composable
fun AwardCountTile(value: Int, title: String, image: DrawableResource) {
    Count(value, title, image = image)
}

// Awards with a zero count are drawn faded unless an alpha is given.
@Composable
private fun Count(value: Int, title: String, image: DrawableResource? = null, alpha: Float = if (value > 0) 1f else 0.55f) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier) {
        // Without an image the icon and its spacer are skipped, so the number starts the column.
        if (image != null) {
            AwardIcon(image, size = 48.dp, alpha = alpha)
            Spacer(Modifier.height(4.dp))
        }
        Text("$value", style = MaterialTheme.typography.headlineMedium)
        Text(title, color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp)
    }
}

// An award icon beside a title and a description line.
@Composable
private fun Rule(image: DrawableResource, title: String, about: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AwardIcon(image, 24.dp)
        Spacer(Modifier.width(8.dp))
        // weight(1f) lets long descriptions wrap inside the row instead of widening it.
        Column(modifier = Modifier.weight(1f)) {
            androidx.compose.material3.Text(
                text = title,
                color = ink,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
            androidx.compose.material3.Text(
                text = about,
                color = neutral700,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
    }
}

// Draws one award level as a row with its title, rule and reached status.
@Composable
private fun LevelRow(level: AwardLevel) {
    Row(Modifier.fillMaxWidth().poolBlock(), verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f)) {
            // Reached levels use ink and the others neutral600. The status text at the right end
            // makes the same choice.
            Text(
                level.title,
                color = if (level.reached) ink else neutral600,
                fontSize = 15.5.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp,
            )
            Text(
                level.rule,
                color = neutral700,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
        Spacer(Modifier.width(10.dp))
        Text(
            if (level.reached) "пройдено" else "закрыто",
            color = if (level.reached) ink else neutral600,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
    }
}

/**
 * Draws one received award. The icon comes from kind, reason and tier, the title from awardName,
 * and the date and note appear only when present.
 */
@Composable
private fun AwardRow(award: AwardItem) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .poolBlock(),
        verticalAlignment = Alignment.Top,
    ) {
        AwardIcon(awardImage(award.kind, award.reason, award.tier), size = 28.dp)
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            // For a "progress" medal with a note, the note appears in the title as the skill name
            // and again in the line below.
            Text(
                awardName(award.kind, award.reason, award.tier, award.note),
                fontSize = 15.5.sp,
                lineHeight = 20.sp,
                color = ink,
                fontWeight = FontWeight.SemiBold,
            )
            award.sessionDate?.let {
                Text(it, fontSize = 13.sp, lineHeight = 18.sp, color = neutral700)
            }
            // A blank note is treated like a missing one and adds no line.
            award.note?.takeIf { it.isNotBlank() }?.let {
                Text(it, fontSize = 14.sp, lineHeight = 19.sp, color = ink)
            }
        }
    }
}

/** Название награды по виду, причине, уровню и заметке. */
fun awardName(kind: String, reason: String?, tier: String?, note: String? = null): String = when (kind) {
    "symbol" -> when (tier) {
        "cloud" -> "Тучка"
        "half_sun" -> "Полусолнышко"
        else -> "Солнышко"
    }
    "trophy" -> "Трофей чемпиона"
    "cup" -> when (tier) {
        "gold" -> "Золотой кубок"
        "silver" -> "Серебряный кубок"
        else -> "Бронзовый кубок"
    }
    "cloud" -> "Замечание тренера"
    else -> when (reason) {
        "effort" -> "Медаль за старание"
        "progress" -> note?.takeIf { it.isNotBlank() }?.let { "Новый навык: $it" }
            ?: "Медаль за новый навык"
        "discipline" -> "Медаль за дисциплину"
        else -> "Медаль за тренировку"
    }
}

// Draws one hall row with its award icon and title texts.
@Composable
private fun HallRow(title: HallTitle) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .poolBlock(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // When awardImageByName finds nothing for the icon name, the image comes from the title's
        // nomination instead.
        AwardIcon(
            image = awardImageByName(title.icon) ?: nominationImage(title.nomination),
            size = 28.dp,
        )
        Spacer(modifier = Modifier.width(10.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title.title,
                color = cyan700,
                fontSize = 15.5.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp,
            )
            val group = title.groupName
            // A null group leaves only the season text. Otherwise " · " and the group name follow
            // it.
            val suffix = if (group == null) "" else " · $group"
            Text(
                text = "сезон ${title.season}$suffix",
                color = neutral700,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
    }
}

/**
 * Returns the holder's current value at the moment of the call, which is how the hall filter reads
 * the latest selection and titles.
 */
private fun clientAwardsState(state: State<ClientState>): ClientState = state.value

/** Шапка «Успехов»: заголовок и чьи награды (ребёнок выбирается в «Прогрессе»). */
@Composable
private fun awardsHeader(onBack: (() -> Unit)?, state: State<ClientState>) {
    Column(Modifier.padding(horizontal = poolScreenPadding)) {
        // The subtitle is the selected athlete's full name, or null when none is selected. A null
        // onBack is passed through unchanged.
        ScreenHeader("Успехи", state.value.selected?.fullName, onBack)
    }
}
