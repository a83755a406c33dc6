package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.data.remote.NewsItem

/**
 * Reading value during composition makes the calling composable recompose whenever NewsState
 * changes.
 */
private fun state(state: State<NewsState>) = state.value

private fun deletingItem(deleting: MutableState<NewsItem?>): NewsItem? = deleting.value

private fun setDeletingItem(
    deleting: MutableState<NewsItem?>,
    item: NewsItem?,
) {
    deleting.value = item
}

private fun unpublishingItem(unpublishing: MutableState<NewsItem?>): NewsItem? = unpublishing.value

private fun setUnpublishingItem(
    unpublishing: MutableState<NewsItem?>,
    item: NewsItem?,
) {
    unpublishing.value = item
}

// Buttons of the delete confirmation dialog.
@Composable
private fun deleteButtons(
    vm: NewsViewModel,
    item: NewsItem,
    deleting: MutableState<NewsItem?>,
) {
    PoolButton(text = "Отмена", onClick = { deleting.value = null }, variant = PoolButtonVariant.Secondary)
    // The item is a parameter, so its id is fixed before the pending value is cleared; clearing it
    // afterwards drops the pending deletion whether or not the request succeeds.
    PoolButton(
        text = "Удалить",
        onClick = {
            vm.delete(item.id)
            deleting.value = null
        },
        destructive = true,
    )
}

// Buttons of the unpublish confirmation dialog.
@Composable
private fun unpublishButtons(
    vm: NewsViewModel,
    item: NewsItem,
    unpublishing: MutableState<NewsItem?>,
) {
    PoolButton(text = "Отмена", onClick = { unpublishing.value = null }, variant = PoolButtonVariant.Secondary)
    // Unpublishing uses the same order as deletion: send the request for this item, then clear the
    // pending value.
    PoolButton(
        text = "Снять",
        onClick = {
            vm.unpublish(item.id)
            unpublishing.value = null
        },
    )
}

@Composable
private fun LazyItemScope.errorItem(
    vm: NewsViewModel,
    state: State<NewsState>,
) {
    ErrorState(
        headline = "Список не загрузился",
        detail = state(state).error,
        onRetry = vm::retry,
    )
}
