/*
 * Keeps the staff list's empty-state message and bottom spacer as lazy list item lambdas, each
 * created once in an object and reused as the same instance.
 */
package ru.pelvovan.app.ui.common

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.pelvovan.app.core.design.EmptyState

/** Shared composable pieces of the staff list screen. */
internal object StaffListScreenSingletons {
    val emptyStaff: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            "Персонала нет",
            "Тренеров и администраторов заводит владелец."
        )
    }

    /**
     * Gives 24 dp of blank height, larger than the 4 dp spacers of the other screens.
     */
    val largeSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }
}
