package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.EmptyState

/**
 * Shown when there are no events. The description lists the kinds of entries that will fill this
 * list.
 */
private val emptyStateNoEvents: (@Composable LazyItemScope.() -> Unit) =
    @Composable {
        EmptyState(
            title = "Пока ничего не запланировано",
            description = "Здесь появятся сборы, соревнования и праздники бассейна.",
        )
    }

private val spacer24: (@Composable LazyItemScope.() -> Unit) =
    @Composable { Spacer(Modifier.height(24.dp)) }
