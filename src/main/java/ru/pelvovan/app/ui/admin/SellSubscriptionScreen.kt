/*
 * Renders a Compose form for selling one athlete a subscription: the locally held term, start date
 * and payment method drive a server price request and, on confirmation, a sell call on
 * AdminViewModel. Everything else comes from the view model's state flow: the price, the loading
 * and selling flags, the last sale and any pending overlap. Changing the term or start date
 * relaunches the price load. Back navigation and the header arrow both call closeSell, and an
 * overlap raised from the card is settled through cancelOverlap or confirmOverlap.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.collections.listOf
import kotlin.collections.listOfNotNull
import kotlin.text.take
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolRadio
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.core.design.shiftMonth
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.AthleteCard

/**
 * Payment options in display order. The first entry is the default selection, and its key string
 * is what sell receives.
 */
private val PAY_METHODS = listOf(
    PayMethod("qr", "Перевод по QR", "квитанция уйдёт родителю в приложение"),
    PayMethod("cash", "Наличные", "чек пробьёте на кассе"),
    PayMethod("transfer", "Уже оплатил", "чек приложен к заявке"),
)

/** Продажа абонемента ребёнку. Срок — месяц или три; старт — с сегодня
 *  или с 1-го числа следующего месяца. Цену считает сервер —
 *  здесь только отображение. Пересечение периодов подтверждается в диалоге. */
@Composable
fun SellSubscriptionScreen(viewModel: AdminViewModel, card: AthleteCard) {
    // Collection pauses while the lifecycle is below STARTED, so state changes made in the
    // background appear once the screen resumes.
    val state by viewModel.state.collectAsStateWithLifecycle()
    PoolBackHandler { viewModel.closeSell() }

    // The term is only ever 1 or 3, because the segment below writes nothing else.
    var months by remember { mutableStateOf(1) }
    var fromNextMonth by remember { mutableStateOf(false) }
    // Holds the whole PayMethod, but the radio rows compare by key, so equal keys count as the
    // same choice.
    var method by remember { mutableStateOf(PAY_METHODS.first()) }

    // 1-е число следующего месяца — вычисляем один раз.
    val nextFirst = remember { "${shiftMonth(today().take(7), 1)}-01" }
    // nextFirst relies on today() starting with a seven-character year-month prefix, which take(7)
    // cuts off before the month is shifted and "-01" is appended.
    val validFrom = if (fromNextMonth) nextFirst else today()

    // Цена с сервера: месяцы/дата меняются — пересчитываем.
    LaunchedEffect(months, validFrom) { viewModel.loadPrice(card.athlete.id, months, validFrom) }

    // Only the first group is shown; with no groups, both the group name and the coach name drop
    // out of meta.
    val group = card.groups.firstOrNull()
    // listOfNotNull skips missing parts. If all three are missing, the joined string is empty and
    // the line below is hidden.
    val meta = listOfNotNull(card.athlete.birthYear?.let { "$it г. р." }, group?.name, group?.coachName)
        .joinToString(" · ")
    val price = state.price
    // With no sale yet, state.sold is null and the comparison is false, so the note stays hidden.
    val soldToday = state.sold?.athleteId == card.athlete.id

    // Overlaps whose fromCard is false open no dialog on this screen. The dialog gets
    // state.selling so it can reflect a sale in progress.
    state.overlap?.let {
        if (it.fromCard) {
            OverlapConfirmDialog(it.ask, state.selling, "Продать", viewModel::cancelOverlap, viewModel::confirmOverlap)
        }
    }

    LazyColumn(Modifier.fillMaxWidth()) {
        item {
            Column(Modifier.padding(horizontal = poolScreenPadding)) {
                ScreenHeader(kicker = "Абонемент", title = card.athlete.name, onBack = viewModel::closeSell)
                Text(text = card.athlete.name, color = ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, lineHeight = 23.sp)
                if (meta.isNotBlank()) {
                    Text(text = meta, color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)
                }
                if (soldToday) {
                    Text(
                        "Абонемент уже оформлен сегодня — новый добавится следом.",
                        color = cyan700, fontSize = 14.sp, fontStyle = FontStyle.Italic, lineHeight = 19.sp,
                        modifier = Modifier.padding(top = 10.dp),
                    )
                }

                Spacer(Modifier.height(18.dp))
                FieldLabel(text = "Срок")
                // Index 0 maps to 1 month and index 1 maps to 3 months; any other index also
                // yields 3.
                PoolSegment(labels = listOf("1 месяц", "3 месяца"), index = if (months == 1) 0 else 1, onIndex = { months = if (it == 0) 1 else 3 })
                Spacer(Modifier.height(16.dp))
                FieldLabel(text = "Начало")
                PoolSegment(
                    labels = listOf("С сегодня", "С ${formatDate(nextFirst)}"),
                    index = if (fromNextMonth) 1 else 0,
                    onIndex = { fromNextMonth = it == 1 },
                )
                Spacer(Modifier.height(16.dp))
                FieldLabel(text = "Оплата")
            }
        }
        // Rows are built by index from the same list, so their order matches PAY_METHODS.
        items(PAY_METHODS.size) { i ->
            val m = PAY_METHODS[i]
            PoolRadio(selected = method.key == m.key, onClick = { method = m }, title = m.title, note = m.note)
        }
        item {
            Column(Modifier.padding(horizontal = poolScreenPadding)) {
                SectionKicker(text = "К оплате")
                Text(
                    text = when {
                        // Loading is checked first, so a price still held from the previous term
                        // or date is hidden while the new one loads.
                        state.priceLoading -> "считаем…"
                        price != null -> money(price.amount.toLong())
                        else -> "посчитает сервер"
                    },
                    style = MaterialTheme.typography.displaySmall,
                )
                // Falls back to the placeholder both when there is no price and when the price has
                // no validTo.
                Text(
                    text = price?.validTo?.let { "действует до ${formatDate(it)}" }
                        ?: "срок посчитается при оформлении",
                    color = neutral700, fontSize = 14.sp, lineHeight = 19.sp,
                )

                Spacer(Modifier.height(18.dp))
                // While state.selling is true the button is disabled, so it cannot send a second
                // sell until the first one finishes.
                PoolButton(
                    text = if (state.selling) "Оформляем…" else "Оформить",
                    onClick = { viewModel.sell(card.athlete.id, card.athlete.name, months, validFrom, method.key) },
                    enabled = !state.selling, fullWidth = true,
                )
                Text(
                    "Родитель увидит абонемент в карточке ребёнка сразу; квитанция — если выбран перевод.",
                    color = neutral700, fontSize = 13.sp, lineHeight = 17.sp,
                    modifier = Modifier.padding(top = 8.dp, bottom = 28.dp),
                )
            }
        }
    }
}
