package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.data.remote.MoneyGuess
import ru.pelvovan.app.data.remote.MoneyRow
import ru.pelvovan.app.data.remote.MoneyUnmatched

private fun readState(stateDelegate: androidx.compose.runtime.State<MoneyState>) =
    stateDelegate.value

private fun readPaying(paying: androidx.compose.runtime.State<Pair<MoneyRow, String>?>) =
    paying.value

/**
 * A non-null pair means a confirmation is pending for that row and month; writing null closes it.
 */
private fun writePaying(paying: androidx.compose.runtime.MutableState<Pair<MoneyRow, String>?>, value: Pair<MoneyRow, String>?) {
    paying.value = value
}

private fun readUnpaying(unpaying: androidx.compose.runtime.State<Pair<MoneyRow, String>?>) =
    unpaying.value

private fun writeUnpaying(unpaying: androidx.compose.runtime.MutableState<Pair<MoneyRow, String>?>, value: Pair<MoneyRow, String>?) {
    unpaying.value = value
}

private fun readGuessing(guessing: androidx.compose.runtime.State<Triple<MoneyRow, String, MoneyGuess>?>) =
    guessing.value

private fun writeGuessing(guessing: androidx.compose.runtime.MutableState<Triple<MoneyRow, String, MoneyGuess>?>, value: Triple<MoneyRow, String, MoneyGuess>?) {
    guessing.value = value
}

private fun readAssigning(assigning: androidx.compose.runtime.State<MoneyUnmatched?>) =
    assigning.value

private fun writeAssigning(assigning: androidx.compose.runtime.MutableState<MoneyUnmatched?>, value: MoneyUnmatched?) {
    assigning.value = value
}

private fun readDismissing(dismissing: androidx.compose.runtime.State<MoneyUnmatched?>) =
    dismissing.value

private fun writeDismissing(dismissing: androidx.compose.runtime.MutableState<MoneyUnmatched?>, value: MoneyUnmatched?) {
    dismissing.value = value
}

private fun readClearing(clearing: androidx.compose.runtime.State<Boolean>) =
    clearing.value

private fun writeClearing(clearing: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    clearing.value = value
}

private fun readReminding(reminding: androidx.compose.runtime.State<Boolean>) =
    reminding.value

private fun writeReminding(reminding: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    reminding.value = value
}

@Composable
private fun moneyScreenContent(
    vm: MoneyViewModel,
    onBack: () -> Unit,
    pickStatement: () -> Unit,
    stateDelegate: androidx.compose.runtime.State<MoneyState>,
    paying: androidx.compose.runtime.MutableState<Pair<MoneyRow, String>?>,
    unpaying: androidx.compose.runtime.MutableState<Pair<MoneyRow, String>?>,
    guessing: androidx.compose.runtime.MutableState<Triple<MoneyRow, String, MoneyGuess>?>,
    assigning: androidx.compose.runtime.MutableState<MoneyUnmatched?>,
    dismissing: androidx.compose.runtime.MutableState<MoneyUnmatched?>,
    clearing: androidx.compose.runtime.MutableState<Boolean>,
    reminding: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The whole body scrolls as one column with unbounded height, so MoneyBody must not nest
    // another vertical scrollable such as a LazyColumn.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        MoneyBody(
            state = stateDelegate.value,
            vm = vm,
            onBack = onBack,
            onConfirmPaid = { row, month -> writePaying(paying, Pair(row, month)) },
            onUnmark = { row, month -> writeUnpaying(unpaying, Pair(row, month)) },
            onGuessAssign = { row, month, guess -> writeGuessing(guessing, Triple(row, month, guess)) },
            onAssign = { u -> writeAssigning(assigning, u) },
            onDismiss = { u -> writeDismissing(dismissing, u) },
            onClearAll = { writeClearing(clearing, true) },
            onRemind = { writeReminding(reminding, true) },
            pickStatement = pickStatement,
        )
    }

}

/**
 * Confirm and cancel buttons for removing the paid mark from one row and month.
 */
@Composable
private fun unmarkButtons(vm: MoneyViewModel, row: MoneyRow, month: String, unpaying: androidx.compose.runtime.MutableState<Pair<MoneyRow, String>?>) {
    PoolButton("Отмена", { writeUnpaying(unpaying, null) }, variant = PoolButtonVariant.Secondary)
    // The view-model call runs first, then the pending pair is cleared so the prompt closes.
    // Cancel only clears it, so unmark never runs.
    PoolButton("Убрать", { vm.unmark(row, month); writeUnpaying(unpaying, null) }, destructive = true)
}
