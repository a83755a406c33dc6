package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.Loading

/**
 * Shared composable list items for AdminJournalScreen: the loading indicator
 * and the bottom spacer of the journal list.
 */
@Suppress("ktlint:standard:function-naming")
internal val journalLoadingItem: @Composable LazyItemScope.() -> Unit = { Loading() }

/**
 * Blank 24.dp tail item that sets how far the journal list scrolls past its last entry.
 */
@Suppress("ktlint:standard:function-naming")
internal val journalSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }
