/*
 * Shared lazy-list items for the coach screens: 6 dp and 16 dp vertical gaps, plus the empty state
 * for a finished list. Each has a LazyItemScope receiver, so it fits item(content = ...).
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.pelvovan.app.core.design.EmptyState

internal val spacer6: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(6.dp)) }
internal val spacer16: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(16.dp)) }
internal val doneEmptyState: @Composable LazyItemScope.() -> Unit = { EmptyState("Всё сделано", "Новое появится здесь — и придёт уведомлением.") }
