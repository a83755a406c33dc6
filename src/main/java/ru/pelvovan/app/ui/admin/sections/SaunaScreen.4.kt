package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.SaunaBooking

/** Шапка дня: заголовок выбранного дня и кнопка записи. */
@Composable
private fun LazyItemScope.saunaScreenDayItem(model: SaunaViewModel, state: State<SaunaState>) {
    Column(Modifier.padding(horizontal = poolScreenPadding)) {
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                dayTitle(state.value.day),
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                color = ink,
                modifier = Modifier.weight(1f),
            )
            // Caching the bound reference keeps onClick the same object across recompositions, so
            // PoolButton can skip redrawing; keying on model yields a fresh reference when the
            // model changes.
            val book = remember(model) { model::startBooking }
            PoolButton("Занять время", onClick = book, compact = true)
        }
    }
}

/** Отменить одну бронь. */
private fun saunaScreenCancelBooking(booking: SaunaBooking, cancelling: MutableState<SaunaBooking?>) {
    // Only records which booking is pending; nothing is cancelled here.
    cancelling.value = booking
}

/** Отменить абонемент. */
private fun saunaScreenCancelSeries(booking: SaunaBooking, cancellingSeries: MutableState<SaunaBooking?>) {
    // Kept in its own state, separate from a single-booking cancel, so the two requests never
    // overwrite each other.
    cancellingSeries.value = booking
}
