package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.data.remote.Group

/** Содержимое диалога перевода спортсмена: пояснение, поле поиска и список найденных групп. */
@Composable
private fun ColumnScope.TransferDialog(
    athlete: String,
    birthYear: Int?,
    query: MutableState<String>,
    found: List<Group>,
    groups: List<Group>,
    onPick: (Group) -> Unit,
    fits: (Group) -> Boolean,
) {
    // With no birth year the suffix is left out.
    Text(
        "$athlete${birthYear?.let { ", $it г. р." }.orEmpty()}. Запись в новую группу закрывает прежнюю — " +
            "будущие тренировки перейдут за ней.",
        color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
    )
    Spacer(Modifier.height(10.dp))
    // The remembered lambda stays the same across recompositions and writes into the caller's
    // state.
    PoolField(query.value, remember { { query.value = it } }, "Название или тренер")
    Spacer(Modifier.height(6.dp))
    // The height cap keeps a long list scrolling inside the dialog.
    Column(
        Modifier
            .heightIn(max = 300.dp)
            .verticalScroll(rememberScrollState())
    ) {
        // An empty result reads as still loading only while the full group list is empty too.
        // Otherwise the search simply matched nothing.
        if (found.isEmpty()) {
            Text(
                if (groups.isEmpty()) "Группы ещё не загрузились" else "Ничего не нашлось",
                color = neutral700, fontSize = 14.sp, lineHeight = 19.sp,
            )
        }
        // Zero or negative free places both count as full.
        found.forEach { g ->
            val full = g.free <= 0
            // Only groups with free places can be picked
            Row(
                Modifier
                    .fillMaxWidth()
                    .then(if (full) Modifier else Modifier.clickable { onPick(g) })
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(g.name, color = if (full) neutral700 else ink, fontSize = 15.sp, lineHeight = 20.sp)
                    // Nothing is dropped from the line except null parts. A blank coach name gets
                    // a fallback, and birth years that are null or empty are omitted. Example:
                    // "тренер не назначен · 2012, 2013 г. р. · свободно 3".
                    Text(
                        listOfNotNull(
                            g.coachName?.takeIf { it.isNotBlank() } ?: "тренер не назначен",
                            g.birthYears?.takeIf { it.isNotEmpty() }?.joinToString(", ")?.let { "$it г. р." },
                            if (full) "мест нет" else "свободно ${g.free}",
                        ).joinToString(" · "),
                        color = if (full) magenta700 else neutral700,
                        fontSize = 13.sp, lineHeight = 17.sp,
                    )
                }
                // The age badge does not depend on free places, so a full group can still show it.
                if (fits(g)) {
                    Spacer(Modifier.width(8.dp))
                    Text("по возрасту", color = cyan700, fontSize = 12.5.sp, lineHeight = 16.sp)
                }
            }
        }
    }
}
