package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.MutableState

/**
 * Открыть карточку клиента/тренера. Сначала помечаем, что карточка открыта,
 * и только затем вызываем VM.openCard(id).
 */
internal class OpenCardAction(
    private val viewModel: AdminViewModel,
    private val cardOpened: MutableState<Boolean>,
) : (String) -> Unit {

    override fun invoke(id: String) {
        // Set first, so the flag is already true by the time openCard runs.
        cardOpened.value = true
        viewModel.openCard(id)
    }

}
