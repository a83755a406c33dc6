/*
 * One shared Compose-state counter; composables reading count recompose whenever it is assigned.
 */
package ru.pelvovan.app.core.design

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Наблюдаемый счётчик для бейджа. */
object InboxBadge {
    var count by mutableStateOf(0)
}
