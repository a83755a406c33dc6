/*
 * Provides fixed Compose content for the lazy list on the coach lanes screen: a loading indicator
 * item and a legend item. Each piece is a lambda held in a val of this object, so every use refers
 * to the same instance.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolScreenPadding

object ComposableSingletonsCoachLanesScreenKt {
  /**
   * This item only calls the shared Loading composable and reads no state, so it looks the same
   * wherever it is placed.
   */
  val loadingItem: @Composable LazyItemScope.() -> Unit = {
    Loading()
  }

  // Legend explaining how lane cells are drawn, followed by bottom spacing.
  val lanesLegendItem: @Composable LazyItemScope.() -> Unit = {
    Text(text = "В клетке — шифр тренера, который ведёт тренировку. Ваши — залиты гуще и подписаны группой. Пустая клетка — дорожка свободна.",
        modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 10.dp),
        color = neutral700, fontSize = 12.5.sp, lineHeight = 17.sp)
    Spacer(Modifier.height(24.dp))
  }
}
