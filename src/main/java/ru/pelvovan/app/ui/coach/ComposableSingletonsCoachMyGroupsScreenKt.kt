/*
 * Supplies the lazy-list item shown when a coach has no groups, explaining that an administrator
 * assigns them.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.pelvovan.app.core.design.EmptyState

object ComposableSingletonsCoachMyGroupsScreenKt {
  val emptyGroupsItem: @Composable LazyItemScope.() -> Unit = {
    EmptyState("Групп пока нет",
        "Группы назначает администратор.")
  }
}
