/*
 * Supplies the body of the dialog confirming disconnection from an external booking service: its
 * records stop showing here, and reconnecting needs the key pasted again.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.ink

object ComposableSingletonsCoachPersonalScreenKt {
  val disconnectDialogBody: @Composable ColumnScope.() -> Unit = {
    Text(text = "«Персональные тренировки» перестанут показывать записи из «Заботы», подтвердить их придётся в самой «Заботе». Подключить снова можно здесь же, вставив ключ.",
        color = ink, fontSize = 14.sp, lineHeight = 19.sp)
  }
}
