package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.containsFolded
import ru.pelvovan.app.data.remote.Group

@Composable
private fun TransferDialog(
    athlete: String,
    current: String?,
    birthYear: Int?,
    groups: List<Group>,
    onPick: (Group) -> Unit,
    onClose: () -> Unit,
) {
    var query by remember { mutableStateOf("") }
    // Groups whose birth years include the athlete's are listed first
    val recommendTo: (Group) -> Boolean = remember(birthYear) {
        { grp -> birthYear != null && grp.birthYears?.contains(birthYear) == true }
    }
    // Inactive groups and the athlete's current one are dropped; sorting on a Boolean puts
    // recommended groups first, and the stable sort keeps the incoming order within each half.
    val candidates = groups
        .filter { it.active && it.id != current }
        .filter {
            // A blank query keeps every group; a missing coach name is searched as an empty
            // string.
            query.isBlank() || it.name.containsFolded(query) ||
                (it.coachName ?: "").containsFolded(query)
        }
        .sortedByDescending(recommendTo)
    // No current group means a first placement, not a transfer.
    val title = if (current == null) "В какую группу" else "Перевести в группу"
    PoolDialog(
        title = title,
        onDismiss = onClose,
        actionsContent = {
            PoolButton(text = "Закрыть", onClick = onClose, variant = PoolButtonVariant.Secondary)
        },
    ) {
    }
}
