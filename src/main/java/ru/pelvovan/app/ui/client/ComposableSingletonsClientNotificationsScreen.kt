/*
 * Holds prebuilt lazy-list item lambdas for the client notifications list; as top-level values,
 * each lambda is created once, when this file's values are first initialized.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.pelvovan.app.core.design.EmptyState

internal val notificationsEmptyItem: @Composable LazyItemScope.() -> Unit = {
    EmptyState(title = "Пока тихо", text = "Здесь будет всё, что бассейн сказал вам: объявления, решения и квитанции.")
}

/**
 * Trailing 24 dp gap, the same height as the other client lists use.
 */
internal val notificationsSpacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }
