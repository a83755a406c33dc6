package ru.pelvovan.app.core.design

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalDensity

/**
 * При показе клавиатуры прокручивает список к элементу [index], чтобы
 * последнее сообщение не пряталось под клавиатурой.
 */
@Composable
fun ChatKeepsLastVisible(listState: LazyListState, index: Int) {
    val keyboard = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // Keyed on the boolean, so it reruns only when the keyboard appears or disappears, not on each
    // inset change.
    LaunchedEffect(keyboard) {
        if (keyboard && index > 0) listState.scrollToItem(index)
    }
}
