/*
 * Provides fixed Compose content for the coach register screen: the body of a restore-confirmation
 * dialog and two lazy-list items, a roster-pending notice and a bottom spacer. Each is a lambda
 * held in a val of this object, so every use refers to the same instance.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolScreenPadding

object ComposableSingletonsCoachRegisterScreenKt {
  /**
   * The text tells the coach that restoring notifies parents and puts bookings back, except for
   * anyone who already used a note to pick another day and stays there.
   */
  val restoreDialogBody: @Composable ColumnScope.() -> Unit = {
    Text(text = "Родители получат уведомление, а записи вернутся на место. Кто пришёл бы по справке и уже выбрал по ней другой день, там и останется.",
        color = neutral700, fontSize = 14.sp, lineHeight = 19.sp)
  }

  // Shown while the roster for the session is not built yet.
  val rosterPendingItem: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Состав появится ближе к тренировке: он соберётся ночью — тренировки на завтра создаются из расписания.",
        modifier = Modifier.fillMaxWidth()
          .padding(horizontal = poolScreenPadding, vertical = 24.dp),
        color = neutral700, fontSize = 14.sp, lineHeight = 20.sp, textAlign = TextAlign.Center)
  }

  /**
   * Adds 24 dp of empty space at the end of the list, the same gap that follows the lanes legend.
   */
  val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(24.dp))
  }
}
