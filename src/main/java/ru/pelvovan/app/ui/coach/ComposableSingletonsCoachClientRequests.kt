/*
 * Holds the fixed list item content of the coach client requests screen: an empty message, a
 * loading placeholder, a hint text and a trailing gap. Each is a lambda of type @Composable
 * LazyItemScope.() -> Unit, created once in this object. Because no item captures state, a lazy
 * list can reuse the same instance as item content every time it composes. The hint is styled like
 * the absence screen's message: Neutral700 colour, 14.sp font size and 19.sp line height.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding

/** List items of the coach client requests screen that capture no state. */
internal object ComposableSingletonsCoachClientRequestsKt {
  /**
   * Passes two fixed strings to EmptyState, in this order, in the same way as the absence screen's
   * unavailable item.
   */
  internal val noRequests: @Composable LazyItemScope.() -> Unit = {
    EmptyState(
        "\u0417\u0430\u044f\u0432\u043e\u043a \u043f\u043e\u043a\u0430 \u043d\u0435\u0442",
        "\u0417\u0434\u0435\u0441\u044c \u0431\u0443\u0434\u0435\u0442 \u0432\u0438\u0434\u043d\u043e, \u0441\u043e\u0433\u043b\u0430\u0441\u043e\u0432\u0430\u043b \u043b\u0438 \u0430\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0442\u043e\u0440 \u0440\u0435\u0431\u0451\u043d\u043a\u0430, \u043a\u043e\u0442\u043e\u0440\u043e\u0433\u043e \u0432\u044b \u0434\u043e\u0431\u0430\u0432\u0438\u043b\u0438.")
  }

  /**
   * Adds an empty 28.dp gap, the same value as the absence screen's bottomSpacer. The two are
   * separate values, so each one must be edited on its own.
   */
  internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(
        modifier =
            Modifier.height(28.dp))
  }

  /**
   * Puts Loading inside a full-width Column that is fixed at 120.dp tall. The item therefore keeps
   * that height while it is shown, whatever size Loading itself would measure to.
   */
  internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
    Column(
        modifier =
            Modifier.fillMaxWidth().height(120.dp))
        {
        Loading()
    }
  }

  /**
   * Adds 8.dp of vertical padding on top of the horizontal PoolScreenPadding, so this hint gets
   * space above and below it. The absence screen's message has no vertical padding.
   */
  internal val noOwnGroupsHint: @Composable LazyItemScope.() -> Unit = {
    Text(
        "\u0421\u0432\u043e\u0438\u0445 \u0433\u0440\u0443\u043f\u043f \u0443 \u0432\u0430\u0441 \u043d\u0435\u0442 \u2014 \u0437\u0430\u043f\u0438\u0441\u0430\u0442\u044c \u0440\u0435\u0431\u0451\u043d\u043a\u0430 \u043c\u043e\u0436\u043d\u043e \u0442\u043e\u043b\u044c\u043a\u043e \u0432 \u0441\u0432\u043e\u044e. \u0413\u0440\u0443\u043f\u043f\u044b \u043d\u0430\u0437\u043d\u0430\u0447\u0430\u0435\u0442 \u0430\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0442\u043e\u0440.",
        modifier =
            Modifier.padding(horizontal = PoolScreenPadding,
            vertical =
            8.dp),
        color =
            Neutral700,
        fontSize = 14.sp,
        lineHeight = 19.sp)
  }
}
