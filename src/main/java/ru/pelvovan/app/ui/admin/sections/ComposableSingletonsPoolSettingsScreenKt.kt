/*
 * Holds a single, once-built column body for a dialog, warning that edits on this page will be
 * lost because they were not sent to the server.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.ink

object `ComposableSingletons$PoolSettingsScreenKt` {
  internal val leaveDialogBody: @Composable ColumnScope.() -> Unit =
      {
        Text(text = "Правки на этой странице пропадут — на сервер они не ушли.",
            color = ink,
            fontSize = 14.sp,
            lineHeight = 19.sp)
      }
}
