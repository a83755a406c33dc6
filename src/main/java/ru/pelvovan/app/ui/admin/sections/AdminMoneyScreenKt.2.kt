package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.data.remote.MoneyUnmatched

// Button rows of the admin money dialogs: cancel and remove for an unmatched payment,
// and cancel and remind for a group of people.

@Composable
private fun DismissButtons(vm: MoneyViewModel, payment: MoneyUnmatched, dismissing: MutableState<MoneyUnmatched?>) {
    PoolButton("Отмена", { dismissing.value = null }, variant = PoolButtonVariant.Secondary)
    // Removes the given payment, then clears dismissing, as cancel does without removing.
    PoolButton("Убрать", { vm.dismiss(payment); dismissing.value = null }, destructive = true)
}

@Composable
private fun RemindButtons(vm: MoneyViewModel, who: List<MoneyUnmatched>, reminding: MutableState<Boolean>) {
    PoolButton("Отмена", { reminding.value = false }, variant = PoolButtonVariant.Secondary)
    // Sends one reminder call for the whole who list, then resets reminding to false.
    PoolButton("Напомнить", { vm.remind(who); reminding.value = false })
}
