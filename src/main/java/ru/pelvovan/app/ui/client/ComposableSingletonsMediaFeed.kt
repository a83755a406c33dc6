package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.Loading

// Feed item shown while media is being loaded.
internal val loadingItem: @Composable (LazyItemScope.() -> Unit) = { Loading() }

// Feed item shown when there is no media yet.
internal val emptyFeedItem: @Composable (LazyItemScope.() -> Unit) = {
    EmptyState(
        title = "Снимков пока нет",
        text = "Тренер пришлёт фото или видео с тренировки — они появятся здесь и будут видны две недели."
    )
}

// Bottom padding at the end of the feed.
internal val bottomSpacerItem: @Composable (LazyItemScope.() -> Unit) = { Spacer(Modifier.Companion.height(24.dp)) }
