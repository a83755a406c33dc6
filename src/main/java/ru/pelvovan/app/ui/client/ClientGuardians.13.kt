package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolScreenPadding

/**
 * Shown when the second parent's details failed to load. There is no retry here; the text sends
 * the user to pull down on the «Главном» screen.
 */
private val guardiansSecondParentNotLoaded: (@Composable LazyItemScope.() -> Unit) =
    @Composable {
        Text(
            "Сведения о втором родителе не загрузились. Потяните вниз на «Главном», чтобы обновить.",
            modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 12.dp),
            fontSize = 14.sp,
            lineHeight = 19.sp,
            color = neutral700,
        )
    }

/**
 * Uses the same padding, size and colour as the message above, so keep the two in step if the
 * typography changes.
 */
private val guardiansInviteSecondParent: (@Composable LazyItemScope.() -> Unit) =
    @Composable {
        Text(
            "Пригласить второго родителя может тот, кто записывал ребёнка.",
            modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 12.dp),
            fontSize = 14.sp,
            lineHeight = 19.sp,
            color = neutral700,
        )
    }
