/*
 * Provides prebuilt composable lambdas shared by the client screens: an empty-state item and a 24
 * dp spacer for lazy lists, plus a body for the dialog that asks to remove a child.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.neutral700

internal val clientScreensEmptyItem: @Composable LazyItemScope.() -> Unit = {
    EmptyState(title = "Всё сделано", text = "Новое появится здесь — и придёт уведомлением.")
}

internal val clientScreensSpacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }

/**
 * The receiver is ColumnScope, not LazyItemScope, so this body only fits a Column content slot and
 * cannot be used as a lazy-list item.
 */
internal val removeChildDialogBody: @Composable ColumnScope.() -> Unit = {
    DialogText(
        "Просьба уйдёт администратору — он уберёт ребёнка из списка. История останется у бассейна.",
        neutral700,
    )
}
