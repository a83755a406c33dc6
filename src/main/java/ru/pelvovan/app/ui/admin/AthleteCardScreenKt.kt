package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.data.remote.AthleteCard
import ru.pelvovan.app.data.remote.CardGroup
import ru.pelvovan.app.data.remote.ClientMonth
import ru.pelvovan.app.data.remote.FamilyMember
import ru.pelvovan.app.data.remote.PendingRequest
import ru.pelvovan.app.openUrl
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_phone

/**
 * Лента карточки клиента: шапка, сводка, строка действий, начало занятий,
 * месяцы без квитанции, месяцы клиента (или абонементы, если месяцев нет)
 * и блок действий владельца в конце списка.
 */
@OptIn(ExperimentalLayoutApi::class)
private fun LazyListScope.athleteCardContent(
    gaps: List<String>,
    card: AthleteCard,
    meta: String,
    viewModel: AdminViewModel,
    subText: String,
    subBad: Boolean,
    sold: SoldSubscription?,
    certText: String?,
    certAlarm: Boolean,
    pending: PendingRequest?,
    group: CardGroup?,
    transferring: MutableState<Boolean>,
    documents: MutableState<Boolean>,
    writing: MutableState<Boolean>,
    state: State<AdminState>,
    schoolYear: String,
    onReview: (ClientMonth) -> Unit,
    parent: FamilyMember?,
    canRevoke: Boolean,
    editing: MutableState<Boolean>,
    linking: MutableState<Boolean>,
    unlinking: MutableState<Boolean>,
    moving: MutableState<Boolean>,
    resetting: MutableState<Boolean>,
    changingPhone: MutableState<Boolean>,
    revoking: MutableState<Boolean>,
    clearingHistory: MutableState<Boolean>,
    archiving: MutableState<Boolean>,
) {
    item {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            ScreenHeader(
                card.athlete.name,
                meta.takeIf { it.isNotBlank() },
                viewModel::closeCard,
                titleMaxLines = 2,
            )
        }
    }
    item {
        CardSummary(card, subText, subBad, sold, certText, certAlarm, viewModel, pending, group)
    }
    item {
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = PoolScreenPadding, top = 14.dp, end = PoolScreenPadding),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            PoolButton("Продать абонемент", viewModel::openSell)
            // With no groups yet the same button adds the client to a group, otherwise it moves
            // them.
            PoolButton(
                if (card.groups.isEmpty()) "В группу" else "Перевести в группу",
                { transferring.value = true },
                PoolButtonVariant.Secondary,
            )
            PoolButton("Анкета", { documents.value = true }, PoolButtonVariant.Secondary)
            PoolButton("Написать", { writing.value = true }, PoolButtonVariant.Secondary)
            // The call button appears only when the athlete has a contact phone.
            card.athlete.contactPhone?.let { phone ->
                // Набор номера: в ссылку уходят только цифры.
                SquareIconButton(Res.drawable.ic_phone, "Позвонить", {
                    // The "+" is added after filtering, so "+7 (900) 000-00-00" dials
                    // "tel:+79000000000". A number stored without a country code still gets the
                    // plus.
                    openUrl("tel:+" + phone.filter { it.isDigit() })
                })
            }
        }
    }
    // The start-date row appears only when the state holds a start date and the card has at least
    // one group; without groups the whole item is left out of the list.
    state.value.cardStartDate?.takeIf { card.groups.isNotEmpty() }?.let { start ->
        item {
            // A null date shows "не указано". A month-only date shows the capitalised month title.
            // A full date gets the first four characters of the raw string appended, so a value
            // like "2024-09-01" ends in " 2024".
            val shown = start.date?.let { d ->
                if (start.monthOnly) {
                    monthTitle(d).replaceFirstChar { it.uppercase() }
                } else {
                    formatDate(d) + " " + d.take(4)
                }
            } ?: "не указано"
            Row(
                modifier = Modifier.padding(start = PoolScreenPadding, top = 14.dp, end = PoolScreenPadding),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Начало занятий: $shown",
                    Modifier.weight(1f),
                    color = Ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 20.sp,
                )
                Spacer(Modifier.width(8.dp))
                // Editing is blocked while a start-date save is running or a start-date question
                // is already open, so only one change can be in progress.
                PoolButton(
                    "Изменить",
                    viewModel::askStartDate,
                    PoolButtonVariant.Secondary,
                    enabled = !state.value.startDateBusy && state.value.startDateAsk == null,
                    compact = true,
                )
            }
        }
    }
    // With no months missing a receipt, the whole block is skipped.
    if (gaps.isNotEmpty()) {
        item {
            Column(Modifier.padding(start = PoolScreenPadding, top = 14.dp, end = PoolScreenPadding)) {
                Text(
                    "Нет квитанции за ${monthWords(gaps)}. Если ребёнок тогда уже ходил — выставьте: " +
                        "месяцы учебного года $schoolYear, с 1 сентября.",
                    color = Neutral700,
                    fontSize = 13.5.sp,
                    lineHeight = 18.sp,
                )
                Spacer(Modifier.height(8.dp))
                // The button stays disabled while a first-month flow is open in the state.
                PoolButton(
                    "Ходил раньше — выставить квитанцию",
                    viewModel::openFirstMonth,
                    PoolButtonVariant.Secondary,
                    enabled = state.value.firstMonth == null,
                    maxLines = 2,
                )
            }
        }
    }
    // Lazy list keys must be unique, so two entries with the same month would make Compose throw.
    // Subscriptions below rely on unique ids in the same way.
    items(card.months, key = { it.month }) { month ->
        MonthRow(month, card, onReview)
    }
    // Без месяцев клиента показываются его абонементы.
    if (card.months.isEmpty() && card.subscriptions.isNotEmpty()) {
        item { SubscriptionsTitle() }
        items(card.subscriptions, key = { it.id }) { subscription ->
            SubscriptionRow(subscription)
        }
    }
    item {
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = PoolScreenPadding, top = 22.dp, end = 10.dp, bottom = 28.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OwnerActions(
                parent,
                card,
                viewModel,
                canRevoke,
                editing,
                linking,
                unlinking,
                moving,
                state,
                resetting,
                changingPhone,
                revoking,
                clearingHistory,
                archiving,
            )
        }
    }
}
