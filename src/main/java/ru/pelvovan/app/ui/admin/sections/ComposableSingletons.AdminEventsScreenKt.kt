/*
 * Supplies item lambdas for two lazy lists, the events list and the roster list. Each list gets
 * its own loading, empty-state and bottom-spacer item. The paired items draw the same indicator
 * and spacer and differ only in their empty-state text.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.Loading

internal object ComposableSingletonsAdminEventsScreenKt {
  val eventsLoadingItem: @Composable LazyItemScope.() -> Unit = {
    Loading()
  }

  val emptyEventsItem: @Composable LazyItemScope.() -> Unit = {
    EmptyState("Мероприятий пока нет", "Заведите первое — кнопка «+ Мероприятие» вверху.")
  }

  val eventsBottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(24.dp))
  }

  val rosterLoadingItem: @Composable LazyItemScope.() -> Unit = {
    Loading()
  }

  /**
   * The empty-roster text names two ways the roster gets filled: the parent signs up from their
   * own account, or staff add them.
   */
  val emptyRosterItem: @Composable LazyItemScope.() -> Unit = {
    EmptyState("Пока никто не записан", "Родитель запишется сам из кабинета — или запишите вы.")
  }

  val rosterBottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(24.dp))
  }
}
