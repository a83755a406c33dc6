/*
 * Stores the chosen absence-answer prompt in shared Compose state, replacing any earlier one.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.MutableState

internal class AbsenceAskSetter(private val absenceAsk: MutableState<AbsenceAnswerAsk?>) : (AbsenceAnswerAsk) -> Unit {

    override fun invoke(ask: AbsenceAnswerAsk) {
        absenceAsk.value = ask
    }

}
