/*
 * Provides fixed composable lambdas that the admin sessions screen's lazy list can add as items: a
 * loading block, spacers of three kinds and a centered empty-roster message. None reads state or
 * parameters, so each lambda is built once when the object loads and the same instance is reused
 * on every recomposition.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolScreenPadding

/**
 * Hoisted composable lambdas used as lazy list items of the admin sessions screen.
 */
@Suppress("ClassName", "UnusedParameter", "MagicNumber", "ObjectPropertyName")
internal object ComposableSingletonsAdminSessionsScreen {

    /**
     * Full width and a fixed 160dp height give the loading indicator a set area in the list.
     * Loading sits at the Box's default top-start alignment.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {Box(Modifier.fillMaxWidth().height(160.dp)) {
                                                        Loading()

                                                    }}

    /**
     * A 6dp gap, the smallest spacing offered here.
     */
    internal val smallSpacerItem: @Composable LazyItemScope.() -> Unit = {Spacer(Modifier.height(6.dp))}

    /**
     * Same 24dp height as bottomSpacerItem, kept as a separate item.
     */
    internal val largeSpacerItem: @Composable LazyItemScope.() -> Unit = {Spacer(Modifier.height(24.dp))}

    /**
     * Tells the admin that no one is enrolled: the roster is assembled overnight when tomorrow's
     * sessions are created from the schedule, and a new group has no children yet. It is centered
     * with screen-side padding in neutral700.
     */
    internal val emptyRosterItem: @Composable LazyItemScope.() -> Unit = {Text(
                                                    text = "Записанных нет: состав соберётся ночью — тренировки на завтра создаются из расписания, а в новую группу детей ещё не записали.",
                                                    modifier = Modifier
                                                        .fillMaxWidth()
                                                        .padding(horizontal = poolScreenPadding, vertical = 24.dp),
                                                    color = neutral700,
                                                    fontSize = 14.sp,
                                                    textAlign = TextAlign.Center,
                                                    lineHeight = 20.sp,
                                                )}

    /**
     * Trailing 24dp gap after the last list content.
     */
    internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {Spacer(Modifier.height(24.dp))}
}
