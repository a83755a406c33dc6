/*
 * Holds lambdas that render fixed items for a lazy list: a loading placeholder, a legend text and
 * a spacer. Each is a value in an object, built once, so every use shares the same instance rather
 * than a new lambda.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.neutral600
import ru.pelvovan.app.core.design.poolScreenPadding

object `ComposableSingletons$PoolScheduleScreenKt` {
  /**
   * Wraps Loading in a full-width box of a fixed 200 dp height, with the indicator pinned to the
   * top start, so the placeholder takes the same height each time.
   */
  internal val loadingItem: @Composable LazyItemScope.() -> Unit =
      {
        Box(Modifier
              .fillMaxWidth()
              .height(200.dp),
              contentAlignment = Alignment.TopStart) {
          Loading()
        }
      }

  /**
   * Legend text: an empty cell means free water, and a training with no lane given is placed on
   * the nearest free lane and labelled with its time. Horizontal padding reuses the shared
   * poolScreenPadding.
   */
  internal val legendItem: @Composable LazyItemScope.() -> Unit =
      {
        Text(text = "Пустая клетка — свободная вода. Тренировка, у которой не указана дорожка, стоит на ближайшей свободной и подписана временем.",
            modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 14.dp),
            color = neutral600,
            fontSize = 13.sp,
            lineHeight = 17.sp)
      }

  /**
   * Adds a fixed 24 dp of empty height with no content.
   */
  internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit =
      {
        Spacer(Modifier.height(24.dp))
      }
}
