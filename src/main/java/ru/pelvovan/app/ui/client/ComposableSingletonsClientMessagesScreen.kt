/*
 * Keeps two composable lambdas as object fields so the same instances are reused: a 4 dp spacer
 * for a lazy list item slot, and a 22 dp paperclip icon with no LazyItemScope receiver, fit for a
 * plain content slot.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.jetbrains.compose.resources.painterResource

import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_paperclip

internal object ComposableSingletonsClientMessagesScreen {
  internal val listSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(4.dp))
  }

  /**
   * The content description is the label screen readers announce, and the ink tint recolors the
   * drawable.
   */
  internal val attachFileIcon: @Composable () -> Unit = {
    Icon(
      painter = painterResource(Res.drawable.ic_paperclip),
      contentDescription = "Приложить файл",
      modifier = Modifier.size(22.dp),
      tint = ink,
    )
  }
}
