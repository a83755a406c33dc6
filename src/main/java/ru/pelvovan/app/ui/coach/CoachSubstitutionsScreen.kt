package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.pelvovan.app.core.design.EmptyState

/**
 * Shared once at top level like the spacers, never rebuilt per recomposition.
 */
internal val substitutionsEmptyState: @Composable LazyItemScope.() -> Unit = { EmptyState("Передач пока не было", "Здесь появятся тренировки, которые вы отдаёте или которые отдают вам.") }
