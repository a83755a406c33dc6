/*
 * Keeps the hall screen's fixed lazy-list items in one object: an empty-state message for a season
 * with no titles awarded, a loading indicator and a bottom spacer.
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

internal object `ComposableSingletons$AdminHallScreenKt` {
  val emptyTitlesItem: @Composable LazyItemScope.() -> Unit = {
    EmptyState("Званий ещё не присуждали", "За этот сезон зал славы пуст.")
  }

  val loadingItem: @Composable LazyItemScope.() -> Unit = {
    Loading()
  }

  /**
   * Uses the same 24 dp closing gap that the attention and events lists end with.
   */
  val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(24.dp))
  }
}
