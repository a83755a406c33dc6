package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.data.remote.AthleteCard
import ru.pelvovan.app.data.remote.ClientRow
import ru.pelvovan.app.data.remote.FamilyMember

// Button rows and dialog text for unlinking, moving, resetting, changing the login phone and
// restoring an athlete card.

@Composable
private fun UnlinkButtons(
    viewModel: AdminViewModel,
    card: AthleteCard,
    parent: FamilyMember,
    unlinkingDelegate: MutableState<Boolean>,
) {
    PoolButton("Отмена", onClick = { unlinkingDelegate.value = false }, variant = PoolButtonVariant.Secondary)
    // The dialog closes as soon as unlinkFamily is called; the result is not awaited here.
    PoolButton(
        "Разъединить",
        onClick = {
            viewModel.unlinkFamily(card.athlete.id, parent.id)
            unlinkingDelegate.value = false
        },
        destructive = true,
    )
}

@Composable
private fun ColumnScope.ParentTitleNote(parentTitle: String, card: AthleteCard) {
    // orEmpty() keeps the literal text "null" out of the message when familyNote returns null.
    Text(
        parentTitle + " выйдет из семьи (сейчас " + (familyNote(card.family).orEmpty()) + "). " +
            "Цена «за второго» будет считаться только по детям этой учётной записи — квитанции за текущий месяц пересчитаются.",
        color = neutral700,
        fontSize = 14.sp,
        lineHeight = 19.sp,
    )
}

@Composable
private fun ResetPasswordButtons(
    viewModel: AdminViewModel,
    parent: FamilyMember,
    resettingDelegate: MutableState<Boolean>,
    stateDelegate: State<AdminState>,
) {
    PoolButton(
        "Отмена",
        onClick = { resettingDelegate.value = false },
        variant = PoolButtonVariant.Secondary,
    )
    // Disabled while the state reports resettingPassword, so a repeated tap cannot start a second
    // reset for the same parent.
    PoolButton(
        "Сбросить пароль",
        onClick = {
            viewModel.resetPassword(parent.id)
            resettingDelegate.value = false
        },
        destructive = true,
        enabled = !stateDelegate.value.resettingPassword,
    )
}

@Composable
private fun RestoreButtons(viewModel: AdminViewModel, card: AthleteCard, restoringDelegate: MutableState<Boolean>) {
    PoolButton("Отмена", onClick = { restoringDelegate.value = false }, variant = PoolButtonVariant.Secondary)
    // Unlike unlink and reset, restoring is not styled as destructive.
    PoolButton(
        "Вернуть",
        onClick = {
            viewModel.restoreAthlete(card.athlete.id)
            restoringDelegate.value = false
        },
    )
}

/** Перенос спортсмена к клиенту [other]. */
private fun changeOwnerConfirm(
    viewModel: AdminViewModel,
    card: AthleteCard,
    movingDelegate: MutableState<Boolean>,
    other: ClientRow,
): Unit {
    // The flag is cleared right after the call, without waiting for the move to finish.
    viewModel.changeOwner(card.athlete.id, other)
    movingDelegate.value = false
}

/** Смена телефона для входа у [parent]; диалог закрывается по завершении. */
private fun changeLoginPhoneConfirm(
    viewModel: AdminViewModel,
    card: AthleteCard,
    parent: FamilyMember,
    changingPhoneDelegate: MutableState<Boolean>,
    phone: String,
): Unit {
    // The dialog flag is cleared only inside the callback handed to changeLoginPhone, so the
    // dialog stays open until the view model invokes it.
    viewModel.changeLoginPhone(card.athlete.id, parent.id, phone) {
        changingPhoneDelegate.value = false
    }
}

/** Закрыть диалог смены телефона и сбросить ошибку. */
private fun clearLoginPhoneErrorAction(viewModel: AdminViewModel, changingPhoneDelegate: MutableState<Boolean>): Unit {
    changingPhoneDelegate.value = false
    viewModel.clearLoginPhoneError()
}
