/*
 * Top-level composable lambdas for the admin news screen: list items for loading, empty state and
 * bottom padding, plus the discard-dialog body text. They are stored as vals so the same instances
 * are reused on every recomposition.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.Loading

/** Shared composable content for AdminNewsScreen's list and its discard-changes dialog. */
@Suppress("ktlint:standard:function-naming")
internal val newsLoadingItem: @Composable LazyItemScope.() -> Unit = { Loading() }

/**
 * Shown when the list is empty; it points the user to the "+ Новость" button at the top.
 */
@Suppress("ktlint:standard:function-naming")
internal val newsEmptyItem: @Composable LazyItemScope.() -> Unit = {
    EmptyState(
        title = "Новостей пока нет",
        text = "Напишите первую — кнопка «+ Новость» вверху.",
    )
}

/**
 * Leaves 96 dp after the last item, four times the journal list's 24 dp spacer.
 */
@Suppress("ktlint:standard:function-naming")
internal val newsSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(96.dp)) }

/**
 * Uses a ColumnScope receiver, so it must be called inside a Column; it warns that edits to the
 * title, text and photos will be lost.
 */
@Suppress("ktlint:standard:function-naming")
internal val newsEditDialogText: @Composable ColumnScope.() -> Unit = {
    Text(
        "Изменения в заголовке, тексте и фотографиях пропадут.",
        style = MaterialTheme.typography.bodyMedium,
    )
}
