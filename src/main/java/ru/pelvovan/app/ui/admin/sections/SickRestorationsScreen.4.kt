package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.RestorationRow
import ru.pelvovan.app.ui.owner.Stat

// Summary tiles for issued, worked-off, waiting, burned, recalculated and
// booked counts, plus the line of declined and withdrawn notes.
@Composable
private fun RestorationTiles(total: RestorationRow) {
  Column(
    modifier = Modifier.padding(horizontal = poolScreenPadding).padding(top = 10.dp),
  ) {
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
      // With zero kids the subtitle falls back to a fixed phrase instead of a pluralized count.
      val kidsLabel = if (total.kids > 0) plural(total.kids, "ребёнку", "детям", "детям") else "по справкам"
      Stat("Выдано", total.shownIssued.toString(), kidsLabel, Modifier.weight(1f))
      Stat("Отработано", total.workedOff.toString(), "были на тренировке", Modifier.weight(1f))
    }
    Spacer(Modifier.height(18.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
      // The deadline is appended only while something is still waiting (free > 0) and freeUntil is
      // set. Otherwise the subtitle stays plain.
      val waitSub = total.takeIf { it.free > 0 }?.freeUntil?.let { "ещё не записались · до ${dayDotMonth(it)}" } ?: "ещё не записались"
      Stat("Ждут", total.free.toString(), waitSub, Modifier.weight(1f))
      Stat("Сгорело", total.shownBurned.toString(), "срок вышел или поздно отменили", Modifier.weight(1f))
    }
    Spacer(Modifier.height(18.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
      Stat("В перерасчёт", total.toRecalc.toString(), "вернули деньгами", Modifier.weight(1f))
      Stat("Записаны", total.booked.toString(), "тренировка впереди", Modifier.weight(1f))
    }
    // Zero counts are dropped, so the line lists only the nonzero notes.
    val notes = listOfNotNull(
      if (total.declined > 0) "отказались ${total.declined}" else null,
      if (total.withdrawn > 0) "снято ${total.withdrawn}" else null,
    )
    // When both counts are zero, the text is omitted entirely.
    if (notes.isNotEmpty()) {
      // Either note can come first, so the first letter is capitalized after joining.
      Text(notes.joinToString(" · ").replaceFirstChar { it.uppercase() },
        color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 12.dp))
    }
  }
}
