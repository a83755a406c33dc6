/*
 * Turns the coach's dialog choices on the group screen into CoachViewModel calls and then clears
 * the MutableState that opened each dialog. The phone and password handlers run in the given scope
 * and share the busy flag and error text. The Reset/Cancel buttons read that same flag, so they
 * stay disabled while a request is running.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.GroupMember

// Saves the parent phone for the member's contact; members without a contact are skipped.
private fun onParentPhoneEntered(
    m: GroupMember,
    scope: CoroutineScope,
    viewModel: CoachViewModel,
    parentBusy: MutableState<Boolean>,
    parentError: MutableState<String?>,
    phoneOf: MutableState<GroupMember?>,
    opened: MutableState<Group?>,
    phone: String,
) {
    // Returning here happens before the busy flag is set, so the dialog stays open and shows no
    // error.
    val user = m.contactId ?: return
    scope.launch {
        parentBusy.value = true
        parentError.value = null
        // On success, clearing phoneOf closes the dialog, and the members of the open group are
        // reloaded to pick up the new phone. On failure, the dialog stays open with the exception
        // message, or a fixed text if there is none.
        viewModel.setParentPhone(user, phone).fold(
            onSuccess = {
                phoneOf.value = null
                opened.value?.let { viewModel.loadMembers(it.id) }
            },
            onFailure = { e -> parentError.value = e.message ?: "Не удалось сохранить телефон." },
        )
        // Runs after either branch, which re-enables the buttons.
        parentBusy.value = false
    }
}

/**
 * Cancel only closes the dialog. Both buttons are disabled while parentBusy is true.
 */
@Composable
private fun ResetAndCancelButtons(
    m: GroupMember,
    scope: CoroutineScope,
    viewModel: CoachViewModel,
    who: String,
    resetOf: MutableState<GroupMember?>,
    parentBusy: MutableState<Boolean>,
    parentError: MutableState<String?>,
    tempPass: MutableState<Pair<String, String>?>,
) {
    PoolButton(
        "Отмена",
        {
            resetOf.value = null
        },
        PoolButtonVariant.Secondary,
        enabled = !parentBusy.value,
    )
    PoolButton(
        "Сбросить",
        {
            onResetConfirmed(m, scope, viewModel, parentBusy, parentError, who, tempPass, resetOf)
        },
        enabled = !parentBusy.value,
    )
}

// Resets the password of the member's contact; members without a contact are skipped.
private fun onResetConfirmed(
    m: GroupMember,
    scope: CoroutineScope,
    viewModel: CoachViewModel,
    parentBusy: MutableState<Boolean>,
    parentError: MutableState<String?>,
    who: String,
    tempPass: MutableState<Pair<String, String>?>,
    resetOf: MutableState<GroupMember?>,
) {
    val user = m.contactId ?: return
    scope.launch {
        parentBusy.value = true
        parentError.value = null
        viewModel.resetStudentPassword(user).fold(
            onSuccess = { pass ->
                tempPass.value = who to pass
                resetOf.value = null
            },
            onFailure = { e -> parentError.value = e.message ?: "Не удалось сбросить пароль." },
        )
        parentBusy.value = false
    }
}

private fun onGroupMessage(viewModel: CoachViewModel, group: Group, text: String) {
    viewModel.messageGroup(group.id, text)
}

private fun onCapacityChosen(
    viewModel: CoachViewModel,
    group: Group,
    capacityOf: MutableState<Group?>,
    capacity: Int,
) {
    // The dialog closes right away, without waiting for any result from setCapacity.
    viewModel.setCapacity(group.id, capacity)
    capacityOf.value = null
}

private fun onRemindKindsChosen(
    viewModel: CoachViewModel,
    m: GroupMember,
    remindOf: MutableState<GroupMember?>,
    kinds: List<String>,
) {
    // Only this one member's id is passed, with every kind chosen in the dialog.
    viewModel.remindParents(kinds, listOf(m.id))
    remindOf.value = null
}

// Sends a payment reminder to the parents of every unpaid member.
private fun onRemindAllUnpaid(
    viewModel: CoachViewModel,
    unpaid: List<GroupMember>,
    remindAll: MutableState<Pair<Group, List<GroupMember>>?>,
) {
    // The reminder kind is always "payment" here.
    viewModel.remindParents(listOf("payment"), unpaid.map { it.id })
    remindAll.value = null
}
