/*
 * Holds fixed lambdas for the attention screen's lazy list: a loading indicator, two empty-state
 * messages for the expired and gone sections, and a closing spacer.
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

/**
 * Each lambda is built once when the object initializes, so every read of a property returns the
 * same instance.
 */
internal object `ComposableSingletons$AdminAttentionScreenKt` {
  val loadingItem: @Composable LazyItemScope.() -> Unit = {
    Loading()
  }

  val emptyExpiredItem: @Composable LazyItemScope.() -> Unit = {
    EmptyState("Все продлили", "Просроченных абонементов сейчас нет.")
  }

  val emptyGoneItem: @Composable LazyItemScope.() -> Unit = {
    EmptyState("Никто не пропал", "Все, кто ходил, ходят и сейчас.")
  }

  /**
   * Leaves 24 dp of space after the last item so the list does not end flush with the screen edge.
   */
  val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(24.dp))
  }
}
