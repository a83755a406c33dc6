/*
 * Builds the attendance register's legend once, as a FlowRow content lambda kept in an object.
 */
package ru.pelvovan.app.ui.common

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

/** Legend entries shown under the attendance register. */
internal object RegisterSheetSingletons {
    /**
     * Pairs six Cell values with their captions, in display order; the row wraps them onto new
     * lines as width runs out.
     */
    val legendItems: @Composable FlowRowScope.() -> Unit = {
        Legend(Cell.Attended, "был")
        Legend(Cell.Missed, "не был")
        Legend(Cell.MissedExcused, "не был, предупредили или справка")
        Legend(Cell.Restored, "пропуск восстановлен — под ним день")
        Legend(Cell.Pending, "не отмечено")
        Legend(Cell.Future, "впереди")
    }
}
