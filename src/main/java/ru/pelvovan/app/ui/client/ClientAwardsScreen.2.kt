package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.AwardIcon
import ru.pelvovan.app.core.design.ProgressBar3
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.awardImage
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.mascotImage
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.AwardsResponse

// Содержимое списка наград: шапка, итоги медалей и кубков, уровень, герой,
// титулы зала выбранного спортсмена, правила и лента наград.
private fun LazyListScope.awardsContent(
    empty: Boolean,
    awards: AwardsResponse?,
    hasSymbols: Boolean,
    onBack: () -> Unit,
    stateDelegate: State<ClientState>,
) {
    item {
        awardsHeader(onBack, stateDelegate)
    }
    // The empty card only adds a notice. The totals, rules and other sections are still built
    // below it.
    if (empty) {
        item {
            AppCard {
                PoolEmpty(
                    AppStrings.ClientAwardsEmptyTitle,
                    AppStrings.ClientAwardsEmptyBody,
                    Icons.Outlined.EmojiEvents,
                )
            }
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
            // Without a response, medals and cups still show as 0, so this row is never empty.
            Count(awards?.medals ?: 0, "медалей", awardImage("medal"))
            Count(awards?.cups ?: 0, "кубков", awardImage("cup", tone = "gold"))
            // Трофеи показываем только тогда, когда они есть.
            if ((awards?.trophies ?: 0) > 0) Count(awards?.trophies ?: 0, "трофеев", awardImage("trophy"))
            // Солнышки и герои — только когда у спортсмена есть символы.
            if (awards != null && hasSymbols) {
                Count(awards.symbols, "солнышек", awardImage("symbol", tone = "sun"))
                // Героев показываем, только когда кто-то уже собран.
                if (awards.mascotsDone > 0) {
                    Count(awards.mascotsDone, "героев собрано", mascotImage(awards.mascotsDone))
                }
            }
        }
    }
    if (awards != null && awards.levels.isNotEmpty()) {
        item {
            Column(modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 0.dp)) {
                SectionKicker("Уровень · ${awards.level}")
                // With no next level, the season message is shown instead. A missing rule becomes
                // empty text but keeps its surrounding punctuation.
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
        // Lazy list keys must be unique, so two levels with the same title would clash. The
        // "level-", "mine-" and "award-" prefixes keep keys from different sections apart.
        items(awards.levels, key = { "level-${it.title}" }) { LevelRow(it) }
    }
    // Negative perCup is clamped to 0, and the check below requires it to be above 0. This keeps
    // the modulo and the division at the progress bar away from zero.
    val perCup = awards?.perCup?.coerceAtLeast(0) ?: 0
    // The cup progress block appears only once the athlete has at least one medal or cup.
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
                ProgressBar3(inCycle.toFloat() / perCup)
            }
        }
    }

    // As with perCup, clamping and the check below keep mascotNeed above 0 before it becomes a
    // divisor. With 3 parts out of 5, the bar fills to 0.6.
    val mascotNeed = awards?.perMascot?.coerceAtLeast(0) ?: 0
    if (awards != null && mascotNeed > 0 && hasSymbols) {
        item {
            Column(modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 0.dp)) {
                SectionKicker("Герой")
                Row(verticalAlignment = Alignment.CenterVertically) {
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
                ProgressBar3(awards.mascotParts.toFloat() / mascotNeed)
            }
        }
    }

    // Титулы зала только выбранного спортсмена.
    val myTitles = clientAwardsState(stateDelegate).hall.filter {
        it.athleteId == clientAwardsState(stateDelegate).selected?.id
    }
    if (myTitles.isNotEmpty()) {
        item {
            SectionKicker("Капитан зала")
        }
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
            // When awards is null, the rule texts fall back to 10 medals per cup and 10 cups per
            // trophy.
            Rule(
                awardImage("cup", tone = "gold"),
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
    if (received.isNotEmpty()) {
        item {
            SectionKicker("Лента наград")
        }
        // Only the first 30 entries that remain after dropping "cloud" are listed.
        items(received.take(30), key = { "award-${it.id}" }) { award ->
            AwardRow(award)
        }
    }
    // This bottom gap is always the last item, whatever sections appeared above.
    item { Spacer(Modifier.height(20.dp)) }
}
