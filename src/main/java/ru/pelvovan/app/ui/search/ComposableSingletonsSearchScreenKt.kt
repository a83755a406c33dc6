/*
 * Reusable row contents for a lazy search list: a centred loading spinner, a hint to type more, an
 * empty-result message, a bottom gap and a "Recent" section heading. Each is a single lambda
 * stored once on an object, so every list that emits one of these rows reuses the same instance
 * instead of building a new lambda. None of them holds state. Which row to show is decided by the
 * code that builds the list.
 */
package ru.pelvovan.app.ui.search

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.cyan
import ru.pelvovan.app.core.design.neutral200
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_magnifying_glass
import ru.pelvovan.app.core.design.EmptyState

object ComposableSingletonsSearchScreenKt {
  @JvmField
  val loadingItem: @Composable() LazyItemScope.() -> Unit = {
    Box(Modifier.fillMaxWidth().padding(vertical = 32.dp), contentAlignment = Alignment.Center) {
      // No progress value is passed, so the indicator spins indefinitely; the arc and track
      // colours come from the design palette.
      CircularProgressIndicator(
        trackColor = neutral200,
        color = cyan,
      )
    }
  }

  /**
   * Asks the user to type at least one more letter, using the screen's horizontal padding so it
   * lines up with the other rows.
   */
  @JvmField
  val typeMoreHintItem: @Composable() LazyItemScope.() -> Unit = {
    Text("Наберите ещё хотя бы одну букву", modifier = Modifier.padding(horizontal = poolScreenPadding,vertical = 14.dp), color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)
  }

  /**
   * Message for an empty result, with a magnifying-glass icon and a tip to check for an extra
   * letter or to search by surname, phone or section name.
   */
  @JvmField
  val nothingFoundItem: @Composable() LazyItemScope.() -> Unit = {
    EmptyState("Ничего не нашлось", "Проверьте, нет ли лишней буквы, или наберите иначе: фамилию, телефон, название раздела.", Res.drawable.ic_magnifying_glass)
  }

  /**
   * Adds a fixed 24dp gap at the end of the list.
   */
  @JvmField
  val bottomSpacerItem: @Composable() LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
  }

  /**
   * Heading row with the label "Recent" ("Недавно"), drawn by Kicker.
   */
  @JvmField
  val recentKickerItem: @Composable() LazyItemScope.() -> Unit = {
    Kicker("Недавно")
  }
}
