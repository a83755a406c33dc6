@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import java.time.LocalDate
import ru.pelvovan.app.data.remote.PoolScheduleItem
import ru.pelvovan.app.data.remote.StaffMember
import ru.pelvovan.app.ui.admin.AdminViewModel

// Small wrappers that forward the screen's and dialogs' arguments, with updated
// change flags, back to their composables when a scope recomposes.
private fun laneHeaderUpdate(lanes: List<Int>, changed: Int, composer: Composer, changedWrapper: Int) {
    // Setting the lowest bit forces the composable to rerun its body instead of skipping on
    // unchanged arguments; updateChangedFlags carries over the other per-argument flags.
    LaneHeader(lanes, composer, updateChangedFlags(changed or 0b0001))
}

private fun cellBoxUpdate(row: TimeRow, lane: Int, here: List<PoolScheduleItem>, modifier: Modifier, onClick: () -> Unit, changed: Int, index: Int, composer: Composer, changedWrapper: Int) {
    // index goes after the composer and flags, matching CellBox's parameter order.
    CellBox(row, lane, here, modifier, onClick, composer, updateChangedFlags(changed or 0b0001), index)
}

private fun cellDialogUpdate(cell: Cell, state: PoolScheduleState, model: PoolScheduleViewModel, onClose: () -> Unit, changed: Int, composer: Composer, changedWrapper: Int) {
    CellDialog(cell, state, model, onClose, composer, updateChangedFlags(changed or 0b0001))
}

// Marks the item as the one to remove.
private fun onRemoveRequested(item: PoolScheduleItem, removing: MutableState<PoolScheduleItem?>) {
    // Only records the pending item; nothing is removed here.
    removing.value = item
}

// Assigns the coach to the item's group and closes the dialog.
private fun onAssignCoach(viewModel: PoolScheduleViewModel, item: PoolScheduleItem, coach: StaffMember, onClose: () -> Unit) {
    // The coach is assigned by groupId, so the whole group changes, not only this slot.
    viewModel.assignCoach(item.groupId, coach.id)
    // The dialog closes only after the assignment call has been made.
    onClose()
}

private fun gridRowUpdate(row: TimeRow, index: Int, cells: List<Cell>, lanes: List<Int>, items: List<PoolScheduleItem>, onTap: (date: LocalDate, lane: Int) -> Unit, changed: Int, composer: Composer, changedWrapper: Int) {
    GridRow(row, index, cells, lanes, items, onTap, composer, updateChangedFlags(changed or 0b0001))
}

private fun cellDialogUpdateAlt(cell: Cell, state: PoolScheduleState, model: PoolScheduleViewModel, onClose: () -> Unit, changed: Int, composer: Composer, changedWrapper: Int) {
    CellDialog(cell, state, model, onClose, composer, updateChangedFlags(changed or 0b0001))
}

private fun poolScheduleScreenUpdate(model: AdminViewModel, onBack: () -> Unit, changed: Int, composer: Composer, changedWrapper: Int) {
    PoolScheduleScreen(model, onBack, composer, updateChangedFlags(changed or 0b0001))
}

private fun removeSlotDialogUpdate(item: PoolScheduleItem, onCancel: () -> Unit, onRemove: () -> Unit, changed: Int, composer: Composer, changedWrapper: Int) {
    RemoveSlotDialog(item, onCancel, onRemove, composer, updateChangedFlags(changed or 0b0001))
}
