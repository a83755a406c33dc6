/*
 * Keeps the team room's loading placeholder and a 4 dp spacer as lazy list item lambdas, each
 * built once in an object.
 */
package ru.pelvovan.app.ui.common

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.pelvovan.app.core.design.Loading

/** Shared composable pieces of the team room screen. */
internal object TeamRoomScreenSingletons {
    /**
     * Shows Loading as a list item, so the indicator scrolls with the rest of the list content.
     */
    val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Loading()
    }

    val smallSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(4.dp))
    }
}
