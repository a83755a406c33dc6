/*
 * Renders the client's event list with signup, cancellation and QR fee payment, reading everything
 * from ClientViewModel's state and sending each user action back as a view-model call.
 * ClientEventsScreen builds a lazy list of EventRow cards and keeps two pieces of local dialog
 * state: the signup whose QR dialog is open and the signup waiting for cancel confirmation. Paying
 * sets the QR target and asks the view model to open the QR attachment. The opened file comes back
 * as state.viewing and is shown inside EventQrDialog instead of the generic FileViewer. Closing
 * the QR dialog clears both the local target and the viewed file.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.FileViewer
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.poolCornerSmall
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.EventItem
import ru.pelvovan.app.data.remote.EventSignup
import androidx.compose.foundation.lazy.LazyItemScope
import ru.pelvovan.app.core.design.EmptyState

/** Экран мероприятий: запись и оплата взноса по QR. */
@Composable
fun ClientEventsScreen(viewModel: ClientViewModel, onBack: (() -> Unit)? = null) {
    // Recomposes whenever the view model's state changes, but only while the lifecycle is at least
    // STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Each pair is an event and one of the user's signups, and null means the dialog is closed;
    // plain remember keeps the value across recompositions but not across configuration changes.
    var qrFor by remember { mutableStateOf<Pair<EventItem, EventSignup>?>(null) }
    var cancelFor by remember { mutableStateOf<Pair<EventItem, EventSignup>?>(null) }

    // The Unit key runs the load once, when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadEvents() }

    // The spinner follows eventsLoading only, while a pull reloads the shared client state and
    // then the events.
    PoolRefreshBox(
        refreshing = state.eventsLoading,
        onRefresh = { viewModel.refresh(); viewModel.loadEvents() },
    ) {
        LazyColumn(Modifier.fillMaxWidth()) {
            item {
                Column(Modifier.padding(horizontal = poolScreenPadding)) {
                    ScreenHeader(title = "Мероприятия", onBack = onBack)
                }
            }
            item { ScreenError(state.error) }
            if (state.events.isEmpty()) {
                // Shown whenever the list is empty, so it also appears while the first load is
                // still running.
                item(content = emptyStateNoEvents)
            }
            state.events.forEach { event ->
                item(key = "event-${event.id}") {
                    // The key ties each card to its event id so rows keep their state when the
                    // list changes; LazyColumn throws on duplicate keys, so event ids must be
                    // unique.
                    EventRow(
                        event = event,
                        cover = event.coverId?.let { state.eventCovers[it] },
                        athletes = state.athletes,
                        onSignUp = { athleteId -> viewModel.signUpForEvent(event.id, athleteId) },
                        onCancel = { cancelFor = event to it },
                        onPay = {
                            qrFor = event to it
                            it.qrAttachmentId?.let { id -> viewModel.openFile(id, "QR для взноса") }
                        },
                    )
                }
            }
            // Trailing space so the last card does not sit flush against the bottom edge.
            item(content = spacer24)
        }
    }

    // The pair is destructured into the event and the signup being paid.
    qrFor?.let { (event, signup) ->
        EventQrDialog(
            event = event,
            signup = signup,
            file = state.viewing,
            onClose = { qrFor = null; viewModel.closeFile() },
        )
    }

    // Подтверждение отмены записи
    cancelFor?.let { (event, signup) ->
        PoolDialog(
            title = "Отменить запись?",
            onDismiss = { cancelFor = null },
            actions = {
                PoolButton(
                    text = "Оставить",
                    variant = PoolButtonVariant.Secondary,
                    onClick = { cancelFor = null },
                )
                PoolButton(
                    text = "Отменить запись",
                    destructive = true,
                    onClick = {
                        viewModel.cancelEventSignup(event.id, signup.athleteId)
                        cancelFor = null
                    },
                )
            },
        ) {
            // The closing sentence depends on paidAt: a paid signup points to the administrator
            // for a refund, and an unpaid one notes that signing up again is possible.
            DialogText(
                "${signup.name} · ${event.title}." +
                    if (signup.paidAt != null)
                        " Взнос уже оплачен — про возврат напишите администратору в чат."
                    else
                        " Записаться снова можно, пока идёт набор.",
                neutral700,
            )
        }
    }

    // The generic viewer appears only when no QR dialog is open, because otherwise the same
    // state.viewing file is already drawn inside EventQrDialog and two overlays would stack.
    state.viewing.takeIf { qrFor == null }?.let { file ->
        FileViewer(
            file = file,
            onClose = { viewModel.closeFile() },
        )
    }
}

/**
 * Shows the event and athlete name, then the opened QR file through QrBody. The fallback amount
 * comes from parsing the price string: "1500.50" becomes 1500.0 and then 1500, and a null or
 * unparseable price gives 0. The dialog's close action and the Done button share the caller's
 * onClose.
 */
@Composable
private fun EventQrDialog(
    event: EventItem,
    signup: EventSignup,
    file: ViewedFile?,
    onClose: () -> Unit,
) {
    PoolDialog(
        title = "Оплатить по QR",
        onDismiss = onClose,
        actions = {
            PoolButton(text = "Готово", onClick = onClose)
        },
    ) {
        DialogText("${event.title} · ${signup.name}", neutral700)
        QrBody(
            file = file,
            fallbackAmount = event.price?.toDoubleOrNull()?.toLong() ?: 0L,
            waitingText = "QR к этой записи бассейн ещё не выставил",
            hintText = "Наведите банковское приложение: сумма и назначение платежа " +
                "подставятся сами. Оплата отметится из выписки за день-два.",
        )
    }
}

/**
 * Draws one event card: optional cover, title, date period and fee, details, the user's existing
 * signups with pay and cancel actions, and then signup buttons for athletes who are not yet signed
 * up.
 */
@Composable
private fun EventRow(
    event: EventItem,
    cover: ImageBitmap?,
    athletes: List<Athlete>,
    onSignUp: (String) -> Unit,
    onCancel: (EventSignup) -> Unit,
    onPay: (EventSignup) -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .poolBlock(),
    ) {
        cover?.let {
            Image(
                bitmap = it,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(poolCornerSmall)),
            )
            // The gap is added only together with the cover, so cards without one start directly
            // at the title.
            Spacer(Modifier.height(10.dp))
        }

        Text(
            event.title,
            color = ink,
            fontSize = 16.5.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 21.sp,
        )
        // A range appears only when endsOn exists and differs from startsOn; an event that starts
        // and ends on the same day shows a single date.
        val period = if (event.endsOn != null && event.endsOn != event.startsOn)
            "${formatDate(event.startsOn)} — ${formatDate(event.endsOn)}"
        else formatDate(event.startsOn)
        // The price is truncated toward zero ("99.9" becomes 99), and a zero or unparseable price
        // turns into null, so free events show neither the fee nor the payment hint.
        val fee = event.price?.toDoubleOrNull()?.toLong()?.takeIf { it > 0 }
        // Любой способ оплаты, кроме cash, считается онлайн-оплатой.
        val cash = event.payMode == "cash"
        Text(
            period + (fee?.let { " · взнос ${money(it)}" } ?: ""),
            modifier = Modifier.padding(top = 2.dp),
            color = neutral700,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
        // Пояснение, как оплатить взнос.
        if (fee != null) {
            Text(
                if (cash) "Оплата наличными в бассейне, у администратора"
                else "Оплата онлайн — по QR после записи",
                color = neutral700,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
        event.details?.takeIf { !it.isBlank() }?.let {
            Text(
                it,
                modifier = Modifier.padding(top = 8.dp),
                color = ink,
                fontSize = 15.sp,
                lineHeight = 22.sp,
            )
        }

        // Мои записи: кнопка «Оплатить по QR» — только пока взнос не оплачен
        // и QR уже выставлен; «Отменить» видна всегда.
        event.mine.forEach { signup ->
            Column(
                Modifier.fillMaxWidth().padding(top = 8.dp),
            ) {
                // Payment outranks cash mode, so a paid signup reads "оплачен" even for a cash
                // event.
                val payStatus = when {
                    signup.paidAt != null -> " · взнос оплачен"
                    cash -> " · записан, оплата наличными"
                    else -> " · записан, не оплачено"
                }
                Text(
                    "${signup.name}$payStatus",
                    color = ink,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                )
                Row(
                    Modifier.padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (signup.paidAt == null && signup.qrAttachmentId != null) {
                        PoolButton(
                            text = "Оплатить по QR",
                            compact = true,
                            onClick = { onPay(signup) },
                        )
                    }
                    PoolButton(
                        text = "Отменить",
                        variant = PoolButtonVariant.Ghost,
                        compact = true,
                        onClick = { onCancel(signup) },
                    )
                }
            }
        }

        // Кнопки записи для спортсменов, ещё не записанных на мероприятие.
        val signedUp = event.mine.map { it.athleteId }.toSet()
        // Athletes who already have a signup on this event are dropped from the signup buttons.
        val free = athletes.filter { it.id !in signedUp }
        // Inactive events hide the signup buttons, but existing signups above still show their pay
        // and cancel actions.
        if (event.active && free.isNotEmpty()) {
            FlowRow(
                Modifier.fillMaxWidth().padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                free.forEach { athlete ->
                    PoolButton(
                        text = if (athletes.size > 1) "Записать: ${athlete.firstName}" else "Записаться",
                        variant = PoolButtonVariant.Secondary,
                        compact = true,
                        onClick = { onSignUp(athlete.id) },
                    )
                }
            }
        }
    }
}

/**
 * Held as a top-level value with a LazyItemScope receiver so it fits item(content = ...) directly.
 */
private val emptyStateNoEvents: (@Composable LazyItemScope.() -> Unit) =
    @Composable {
        EmptyState(
            title = "Пока ничего не запланировано",
            text = "Здесь появятся сборы, соревнования и праздники бассейна.",
        )
    }

/**
 * Same shape as the empty state, used as the list's trailing item.
 */
private val spacer24: (@Composable LazyItemScope.() -> Unit) =
    @Composable { Spacer(Modifier.height(24.dp)) }
