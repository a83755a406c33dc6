package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlin.Triple
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.data.remote.SaunaBooking

private object SaunaScreenKt {
    /**
     * These helpers only read or write the value of the state they are given. A write triggers
     * recomposition of whatever reads that state.
     */
    fun getState(state: State<SaunaState>): SaunaState {
        return state.value
    }

    fun getTab(tab: MutableState<Int>): Int {
        return tab.value
    }

    fun setTab(tab: MutableState<Int>, value: Int) {
        tab.value = value
    }

    fun getOpened(opened: MutableState<Boolean>): Boolean {
        return opened.value
    }

    fun setOpened(opened: MutableState<Boolean>, value: Boolean) {
        opened.value = value
    }

    fun getTarget(target: MutableState<SaunaBooking?>): SaunaBooking? {
        return target.value
    }

    fun setTarget(target: MutableState<SaunaBooking?>, value: SaunaBooking?) {
        target.value = value
    }

    fun getSeriesTarget(seriesTarget: MutableState<SaunaBooking?>): SaunaBooking? {
        return seriesTarget.value
    }

    fun setSeriesTarget(seriesTarget: MutableState<SaunaBooking?>, value: SaunaBooking?) {
        seriesTarget.value = value
    }

    fun getDecide(decide: MutableState<Triple<SaunaBooking, String, Boolean>?>): Triple<SaunaBooking, String, Boolean>? {
        return decide.value
    }

    fun setDecide(decide: MutableState<Triple<SaunaBooking, String, Boolean>?>, value: Triple<SaunaBooking, String, Boolean>?) {
        decide.value = value
    }

    fun getPrepay(prepay: MutableState<SaunaBooking?>): SaunaBooking? {
        return prepay.value
    }

    fun setPrepay(prepay: MutableState<SaunaBooking?>, value: SaunaBooking?) {
        prepay.value = value
    }

    fun getConfirmPurge(confirmPurge: MutableState<Boolean>): Boolean {
        return confirmPurge.value
    }

    fun setConfirmPurge(confirmPurge: MutableState<Boolean>, value: Boolean) {
        confirmPurge.value = value
    }

    fun getReason(reason: MutableState<String>): String {
        return reason.value
    }

    fun setReason(reason: MutableState<String>, value: String) {
        reason.value = value
    }

    // Buttons of the single booking cancel dialog.
    @Composable
    fun CancelActions(
        model: SaunaViewModel,
        booking: SaunaBooking,
        reason: MutableState<String>,
        target: MutableState<SaunaBooking?>
    ) {
        // Closing the dialog means clearing the target; a null target is what the dialog state
        // reads as "closed".
        val dismiss = remember { { setTarget(target, null) } }
        PoolButton("Отмена", dismiss, PoolButtonVariant.Secondary)
        // The reason is read when the button is pressed, not when this lambda is built, so the
        // text typed last is what gets sent.
        val confirm = remember(model, booking, reason) { { confirmCancel(model, booking, reason, target) } }
        PoolButton("Снять", confirm, destructive = true)
    }

    fun confirmCancel(model: SaunaViewModel, booking: SaunaBooking, reason: MutableState<String>, target: MutableState<SaunaBooking?>) {
        // The cancel call uses the booking passed in, not the target state, so clearing the target
        // afterwards cannot change which booking is cancelled.
        model.cancel(booking, getReason(reason))
        setTarget(target, null)
    }

    // Buttons of the dialog cancelling all future bookings of a series.
    @Composable
    fun SeriesCancelActions(
        booking: SaunaBooking,
        model: SaunaViewModel,
        seriesTarget: MutableState<SaunaBooking?>
    ) {
        val dismiss = remember { { setSeriesTarget(seriesTarget, null) } }
        PoolButton("Отмена", dismiss, PoolButtonVariant.Secondary)
        val confirm = remember(booking, model) { { confirmSeriesCancel(booking, model, seriesTarget) } }
        PoolButton("Отменить все будущие", confirm, destructive = true)
    }

    fun confirmSeriesCancel(booking: SaunaBooking, model: SaunaViewModel, seriesTarget: MutableState<SaunaBooking?>) {
        val series = booking.seriesId
        // A booking without a series id sends no request, but the dialog still closes below.
        if ((series != null)) {
            model.cancelSeries(series)
        }
        setSeriesTarget(seriesTarget, null)
    }

    // Buttons of the purge confirmation dialog.
    @Composable
    fun PurgeActions(model: SaunaViewModel, confirmPurge: MutableState<Boolean>) {
        val dismiss = remember { { setConfirmPurge(confirmPurge, false) } }
        PoolButton("Отмена", dismiss, PoolButtonVariant.Secondary)
        val confirm = remember(model) {
            {
                // The dialog closes right after purge is called, whether or not the purge
                // succeeds.
                model.purge()
                setConfirmPurge(confirmPurge, false)
            }
        }
        PoolButton("Удалить", confirm, destructive = true)
    }
}
