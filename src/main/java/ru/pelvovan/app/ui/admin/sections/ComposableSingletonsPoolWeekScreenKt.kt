/*
 * Holds fixed lambdas: a lazy-list item that shows WeekLegend, a 10 dp spacer item, and a flow-row
 * body of legend tags.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag

object ComposableSingletonsPoolWeekScreenKt {
  internal val legendItem: @Composable LazyItemScope.() -> Unit =
      {
        WeekLegend()
      }

  internal val spacerItem: @Composable LazyItemScope.() -> Unit =
      {
        Spacer(Modifier.height(10.dp))
      }

  /**
   * Each label is paired with a status. Cancelled uses Crit, rescheduled and substituted share
   * Wait, and moved-from-here uses Info.
   */
  internal val legendTags: @Composable FlowRowScope.() -> Unit =
      {
        Tag("отменена", RowStatus.Crit)
        Tag("перенос", RowStatus.Wait)
        Tag("подмена", RowStatus.Wait)
        Tag("→ перенесена отсюда", RowStatus.Info)
      }
}
