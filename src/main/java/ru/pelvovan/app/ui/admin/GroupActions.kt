/*
 * Both buttons are placed in the caller's FlowRow and wrap as space runs out; they only write the
 * states and never read them.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.data.remote.Group

/**
 * Кнопки группы: дорожки и наполняемость. Нажатие записывает группу в соответствующее
 * состояние, по которому вызывающий экран открывает нужный диалог.
 */
@Composable
fun FlowRowScope.GroupActions(
    group: Group,
    lanesFor: MutableState<Group?>,
    capacityFor: MutableState<Group?>,
) {
    // The click lambda is remembered with group as its key, so recompositions reuse it until a
    // different group arrives.
    PoolButton(
        "Дорожек: ${group.lanes}", remember(group) { { lanesFor.value = group } },
        variant = PoolButtonVariant.Secondary,
        compact = true,
    )
    // This works the same way but writes capacityFor.
    PoolButton(
        "Наполняемость: ${group.capacity}", remember(group) { { capacityFor.value = group } },
        variant = PoolButtonVariant.Secondary,
        compact = true,
    )
}
