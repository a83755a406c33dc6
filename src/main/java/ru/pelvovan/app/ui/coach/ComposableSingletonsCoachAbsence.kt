/*
 * Holds the fixed list item content of the coach absence screen. Each item is a lambda of type
 * @Composable LazyItemScope.() -> Unit, created once in this object, so every use of it passes the
 * same instance as lazy list item content. None of them reads or writes state, so each one renders
 * the same wherever it appears.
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

import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding

/** List items of the coach absence screen that capture no state. */
internal object ComposableSingletonsCoachAbsenceKt {
  /**
   * Passes two fixed strings to EmptyState, in this order, and does nothing else.
   */
  internal val notAttendingUnavailable: @Composable LazyItemScope.() -> Unit = {
    EmptyState(
        "\u00ab\u041d\u0435 \u0445\u043e\u0434\u0438\u0442\u00bb \u043f\u043e\u043a\u0430 \u043d\u0435 \u0440\u0430\u0431\u043e\u0442\u0430\u0435\u0442",
        "\u041d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435 \u0431\u0430\u0441\u0441\u0435\u0439\u043d\u0430 \u043d\u0443\u0436\u043d\u043e \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u0431\u0430\u0437\u044b \u2014 \u0441\u043a\u0430\u0436\u0438\u0442\u0435 \u0430\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0442\u043e\u0440\u0443.")
  }

  /**
   * Pads the Text only sideways, by PoolScreenPadding, so no space is added above or below it. The
   * 14.sp font size, 19.sp line height and Neutral700 colour match the hint text on the client
   * requests screen.
   */
  internal val noAbsentChildren: @Composable LazyItemScope.() -> Unit = {
    Text(
        "\u0421\u0435\u0439\u0447\u0430\u0441 \u0442\u0430\u043a\u0438\u0445 \u043d\u0435\u0442: \u0432\u0441\u0435 \u0434\u0435\u0442\u0438 \u0432\u0430\u0448\u0438\u0445 \u0433\u0440\u0443\u043f\u043f \u0445\u043e\u0434\u044f\u0442.",
        modifier =
            Modifier.padding(horizontal = PoolScreenPadding),
        color =
            Neutral700,
        fontSize = 14.sp,
        lineHeight = 19.sp)
  }

  /**
   * Takes up 28.dp of height and draws nothing. The client requests object has its own
   * bottomSpacer with the same value, so changing one height does not change the other.
   */
  internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(
        modifier =
            Modifier.height(28.dp))
  }
}
