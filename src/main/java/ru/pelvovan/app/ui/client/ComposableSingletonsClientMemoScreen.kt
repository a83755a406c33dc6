/*
 * Holds composable lambdas as fields of a singleton object, so the same instances can be passed to
 * lazy list item slots. memoItem draws every entry of MEMO inside one full-width poolBlock column,
 * and memoBottomSpacerItem is a separate 24 dp gap item.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.poolBlock

internal object ComposableSingletonsClientMemoScreen {
  // Block with the memo lines, each shown as a bulleted row.
  internal val memoItem: @Composable LazyItemScope.() -> Unit = {
    Column(
      modifier = Modifier.fillMaxWidth().poolBlock(),
    ) {
      // The spacer is added only before rows after the first, so N lines get N−1 gaps of 10 dp
      // (three lines give 20 dp). An empty MEMO still draws the empty styled block.
      MEMO.forEachIndexed { index, line ->
        if (index > 0) {
          Spacer(Modifier.height(10.dp))
        }
        Row {
          Text(
            text = "•",
            color = ink,
            fontSize = 16.sp,
            lineHeight = 22.sp,
          )
          Spacer(Modifier.width(8.dp))
          Text(
            text = line,
            color = ink,
            fontSize = 15.sp,
            lineHeight = 22.sp,
          )
        }
      }
    }
  }

  internal val memoBottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
  }
}
