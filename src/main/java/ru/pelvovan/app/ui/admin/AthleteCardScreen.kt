/*
 * Renders the administrator's card for one athlete from AdminViewModel state, showing a loading
 * view, the subscription sale screen, the documents screen, an archived card or the full card with
 * its action buttons. Early returns pick the view in that order, so the sale and documents screens
 * replace the card entirely. Most actions set a local remembered flag that opens a dialog, and
 * confirming calls a view-model method and clears that flag. Other dialogs (age conflict,
 * temporary password, first month, start date) follow fields of the view-model state instead.
 * Payment and certificate status lines are recomputed from the card's subscriptions and
 * certificates on every recomposition.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.healthIssueText
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.ClientMonth

// ── Карточка ученика (портал администратора) ──

@Composable
fun AthleteCardScreen(viewModel: AdminViewModel) {
    // Every view below reads from this one state snapshot, so a change in the view model
    // recomposes the whole card.
    val screen by viewModel.state.collectAsStateWithLifecycle()
    // A card that is still loading, or not yet present, gets only a header and a spinner, and back
    // still closes the card.
    if (screen.cardLoading || screen.card == null) {
        Column(Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding)) {
            ScreenHeader("Карточка", onBack = viewModel::closeCard)
            Loading()
        }
        return
    }
    // Not null here, because the branch above returns whenever card is null.
    val card = screen.card!!
    // The sale screen is shown only for an athlete who is not archived, so an archived card with
    // sellOpen set falls through to the archived view.
    if (screen.sellOpen && card.athlete.archivedAt == null) {
        SellSubscriptionScreen(viewModel, card)
        return
    }
    val archived = card.athlete.archivedAt != null
    // The system back gesture is registered only past the loading and sale branches, and it closes
    // the card just like the header arrow.
    PoolBackHandler(onBack = viewModel::closeCard)
    // Диалоги карточки.
    var editing by remember { mutableStateOf(false) }
    // Each flag below opens one dialog further down. Buttons set it to true, and Cancel, dismiss
    // or confirm set it back to false.
    var archiving by remember { mutableStateOf(false) }
    var writing by remember { mutableStateOf(false) }
    var transferring by remember { mutableStateOf(false) }
    var clearingHistory by remember { mutableStateOf(false) }
    var revoking by remember { mutableStateOf(false) }
    var linking by remember { mutableStateOf(false) }
    var unlinking by remember { mutableStateOf(false) }
    var moving by remember { mutableStateOf(false) }
    var resetting by remember { mutableStateOf(false) }
    var changingPhone by remember { mutableStateOf(false) }
    var restoring by remember { mutableStateOf(false) }
    var documents by remember { mutableStateOf(false) }
    // Файлы ученика — так же вместо карточки на весь экран.
    if (documents) {
        // Closing the documents screen calls openCard again with the same fromSearch and
        // inGroupId, so the card reloads and keeps its original context.
        AthleteDocumentsScreen(
            athleteId = card.athlete.id,
            onClose = {
                documents = false
                viewModel.openCard(card.athlete.id, card.fromSearch, card.inGroupId)
            },
        )
        return
    }

    val parent = card.parent
    // The title prefers the parent member, then the athlete's contactName, and is an empty string
    // when both are missing.
    val parentTitle = parent?.let(::memberTitle) ?: (card.athlete.contactName ?: "")

    if (editing) {
        EditAthleteDialog(
            name = card.athlete.name,
            birthYear = card.athlete.birthYear,
            onSave = { name, birth, comment, relation ->
                viewModel.saveAthlete(card.athlete.id, name, birth, comment, relation)
                editing = false
            },
            onDismiss = { editing = false },
        )
    }
    if (archiving) {
        PoolDialog(
            "Убрать из бассейна",
            { archiving = false },
            {
                PoolButton("Отмена", { archiving = false }, PoolButtonVariant.Secondary)
                PoolButton("Убрать из бассейна", {
                    viewModel.archiveAthlete(card.athlete.id, card.athlete.name)
                    archiving = false
                })
            },
        ) {
            Text(
                "${card.athlete.name} пропадёт из списков и из групп, будущие тренировки снимутся. " +
                    "Посещения, оплаты и справки останутся в истории — карточка уходит в архив, а не стирается.",
                color = Neutral700,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
    }
    if (writing) {
        // Example: with a contact name and a phone, whom becomes "name, formatted phone". Without
        // a phone only the name remains, and without a contact name the athlete's own name is
        // used.
        val who = card.athlete.contactName ?: card.athlete.name
        val whom = "$who${card.athlete.contactPhone?.let { ", ${formatPhone(it)}" } ?: ""}"
        // onSend does not clear the writing flag, so the dialog closes only through onDismiss.
        // When the athlete has no parentId, 0L is passed.
        MessageDialog(
            title = "Написать родителю",
            text = "Получит родитель: $whom.",
            onSend = { text ->
                viewModel.writeToParent(card.athlete.parentId ?: 0L, card.athlete.id, text)
            },
            onDismiss = { writing = false },
        )
    }
    if (transferring) {
        // The first group in card.groups is treated as the source group. It is null when the
        // athlete is in no group, and the button then reads "В группу".
        TransferDialog(
            ownerName = card.athlete.name,
            fromGroupId = card.groups.firstOrNull()?.id,
            athleteBirthYear = card.athlete.birthYear,
            groups = screen.groups,
            onTransfer = { to ->
                viewModel.transferGroup(card.athlete.id, card.groups.firstOrNull()?.id, to.id)
                transferring = false
            },
            onDismiss = { transferring = false },
        )
    }
    // Возраст не подходит группе — переспросить.
    screen.ageConflict?.let { conflict ->
        PoolDialog(
            "Не тот возраст",
            viewModel::dismissAgeConflict,
            {
                // Cancelling and dismissing both clear ageConflict through the view model, because
                // this dialog lives in state and not in a local flag.
                PoolButton("Отмена", viewModel::dismissAgeConflict, PoolButtonVariant.Secondary)
                // Sends the same conflict object back to the view model, so the transfer is
                // repeated despite the age mismatch.
                PoolButton("Записать всё равно", { viewModel.transferGroupConfirm(conflict) })
            },
        ) {
            Text(conflict.message, color = Ink, fontSize = 14.sp, lineHeight = 19.sp)
            Spacer(Modifier.height(8.dp))
            Text(
                "Проверьте год рождения в карточке — или запишите вопреки возрасту: бассейн иногда так и делает.",
                color = Neutral700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
        }
    }
    if (clearingHistory) {
        PoolDialog(
            "Очистить историю",
            { clearingHistory = false },
            {
                PoolButton("Отмена", { clearingHistory = false }, PoolButtonVariant.Secondary)
                PoolButton("Очистить историю", {
                    viewModel.clearHistory(card.athlete.id)
                    clearingHistory = false
                })
            },
        ) {
            Text(
                "У ${card.athlete.name} уйдут посещения прошедших тренировок, абонементы с платежами " +
                    "и квитанциями, справки, восстановления и награды.",
                color = Ink,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Ребёнок останется в группе, расписание и будущие тренировки не изменятся. " +
                    "Вернуть удалённое будет нельзя.",
                color = Neutral700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
        }
    }
    if (revoking) {
        PoolDialog(
            "Снять допуск",
            { revoking = false },
            {
                PoolButton("Отмена", { revoking = false }, PoolButtonVariant.Secondary)
                PoolButton("Снять допуск", {
                    viewModel.revokeAthlete(card.athlete.id)
                    revoking = false
                })
            },
        ) {
            // The health-certificate wording is used only when certRequired is explicitly false.
            // Both null and true get the enterobiasis wording.
            Text(
                if (card.athlete.certRequired == false) {
                    "${card.athlete.name} не пустят в воду, пока администратор не примет новую " +
                        "справку о здоровье. Сама справка и её снимок остаются в истории."
                } else {
                    "${card.athlete.name} не пустят в воду, пока не принесёт новую справку на " +
                        "энтеробиоз. Сама справка и её снимок остаются в истории."
                },
                color = Neutral700,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
    }
    // Linking, unlinking, moving, password reset and login-phone change all need a parent member.
    // They are guarded here and again on their buttons further down.
    if (linking && parent != null) {
        ClientPickDialog(
            title = "Одна семья с…",
            lead = "Родитель: $parentTitle. Цена «за второго» посчитается по детям обеих учётных записей. " +
                "Детей друг друга родители не увидят.",
            confirmLabel = "Связать",
            excludeId = parent.id,
            search = viewModel::findClients,
            onPick = { row ->
                viewModel.linkCard(parent.id, card.athlete.id, row)
                linking = false
            },
            onDismiss = { linking = false },
        )
    }
    if (unlinking && parent != null) {
        PoolDialog(
            "Разъединить семью",
            { unlinking = false },
            {
                PoolButton("Отмена", { unlinking = false }, PoolButtonVariant.Secondary)
                PoolButton("Отвязать", {
                    // detachCard receives the parent id, the athlete id and the name. The name is
                    // probably used for the view model's own messages.
                    viewModel.detachCard(parent.id, card.athlete.id, card.athlete.name)
                    unlinking = false
                })
            },
        ) {
            Text(
                "$parentTitle перестанет видеть ${card.athlete.name} — со всеми записями, " +
                    "абонементами, справками и квитанциями. У ${card.athlete.name} появится свой " +
                    "логин телефона. История остаётся при родителе.",
                color = Ink,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
    }
    if (moving && parent != null) {
        ClientPickDialog(
            title = "Перенести к другому родителю",
            lead = "${card.athlete.name} уйдёт от родителя $parentTitle вместе с записями, " +
                "абонементами, справками и квитанциями. Прежний родитель ребёнка больше не увидит.",
            confirmLabel = "Перенести",
            excludeId = parent.id,
            search = viewModel::findClients,
            onPick = { row ->
                viewModel.moveCard(card.athlete.id, row)
                moving = false
            },
            onDismiss = { moving = false },
        )
    }
    if (resetting && parent != null) {
        PoolDialog(
            "Сбросить пароль: $parentTitle",
            { resetting = false },
            {
                PoolButton("Отмена", { resetting = false }, PoolButtonVariant.Secondary)
                PoolButton("Сбросить пароль", {
                    viewModel.resetParentPassword(parent.id)
                    resetting = false
                })
            },
        ) {
            Text(
                if (card.family.isEmpty()) {
                    "Кабинет и приложение открывает этим паролем $parentTitle."
                } else {
                    "Кабинет записан на одного взрослого: $parentTitle — этот пароль и сбрасываем. " +
                        "У остальных взрослых семьи свои пароли, их это не тронет."
                },
                color = Ink,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Человек выйдет из кабинета и из приложения на всех устройствах, а старый пароль " +
                    "работать перестанет. Сразу после сброса появится временный пароль — продиктуйте " +
                    "его по телефону. Показан он будет один раз.",
                color = Neutral700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
        }
    }
    if (changingPhone && parent != null) {
        LoginPhoneDialog(
            parentTitle = parentTitle,
            phone = parent.phone,
            hasFamily = card.family.isNotEmpty(),
            busy = screen.changingLoginPhone,
            error = screen.loginPhoneError,
            onSave = { viewModel.changeParentLoginPhone(parent.id, card.athlete.id, it) { changingPhone = false } },
            onDismiss = {
                changingPhone = false
                viewModel.clearLoginPhoneError()
            },
        )
    }
    screen.tempPassword?.let { tp ->
        val whose = listOfNotNull(
            tp.user?.name?.takeIf { it.isNotBlank() } ?: card.athlete.contactName?.takeIf { it.isNotBlank() },
            (tp.user?.phone ?: parent?.phone)?.takeIf { it.isNotBlank() }?.let(::formatPhone),
        ).joinToString(", ")
        TempPasswordDialog(
            whose = whose,
            password = tp.password,
            onClose = viewModel::closeTempPassword,
        )
    }
    // Only a request whose target is this card's athlete is shown. Requests with another target or
    // athlete stay in state untouched.
    screen.firstMonth?.takeIf {
        (it.target as? FirstMonthTarget.Card)?.athleteId == card.athlete.id
    }?.let { asked ->
        FirstMonthDialog(
            ask = asked,
            onConfirm = viewModel::confirmFirstMonth,
            onDismiss = viewModel::closeFirstMonth,
        )
    }
    // The start-date request is likewise matched to this athlete, so a request for another child
    // is not shown here.
    screen.startDateAsk?.takeIf { it.athleteId == card.athlete.id }?.let { ask ->
        StartDateDialog(
            ask = ask,
            busy = screen.startDateBusy,
            error = screen.startDateError,
            onSave = viewModel::saveStartDate,
            onDismiss = viewModel::closeStartDate,
        )
    }
    if (restoring) {
        PoolDialog(
            "Вернуть из архива",
            { restoring = false },
            {
                PoolButton("Отмена", { restoring = false }, PoolButtonVariant.Secondary)
                PoolButton("Вернуть из архива", {
                    // Restoring does not put the athlete back into a group, as the dialog text
                    // says.
                    viewModel.restoreAthlete(card.athlete.id)
                    restoring = false
                })
            },
        ) {
            Text(
                "${card.athlete.name} снова появится в списке клиентов и в кабинете родителя, но не " +
                    "в группе: записать надо отдельно, кнопкой «В группу».",
                color = Ink,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Родителю уйдёт уведомление.",
                color = Neutral700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
        }
    }

    // Returns true when a payment request exists for this athlete whose period, or else its
    // createdAt, has first seven characters equal to month.month. A request without both falls
    // back to an empty string and never matches.
    val openReview: (ClientMonth) -> Boolean = { month ->
        screen.requests.any {
            it.kind == "payment" &&
                it.athleteId == card.athlete.id &&
                (it.payload?.period ?: it.createdAt.orEmpty()).take(7) == month.month
        }
    }

    // The dialogs above are already composed at this point, so the restore dialog still works for
    // an archived card, which shows only ArchivedCard.
    if (archived) {
        ArchivedCard(
            card = card,
            onBack = viewModel::closeCard,
            onRestore = { restoring = true },
            onDocs = { documents = true },
            canReview = openReview,
        )
        return
    }

    // ── основная карточка ──
    val grp = card.groups.firstOrNull()
    // Only a waiting request counts here. A returned request is checked separately in meta.
    val pendingReq = card.athlete.pendingRequest?.takeIf { it.waiting }
    // Null parts are skipped and the rest are joined with " · ". The third part is the group name,
    // else "заявка: group" for a waiting request, else a note about a returned request. The coach
    // caption appears only with a group.
    val meta = listOfNotNull(
        kidNoText(card.athlete.accountNo),
        card.athlete.birthYear?.let { "$it г. р." },
        grp?.name ?: pendingReq?.let { "заявка: ${it.group}" }
            ?: card.athlete.pendingRequest?.takeIf { it.returned }?.let { "заявка на исправлении у родителя" },
        grp?.let { coachCaption(it.coachShort, it.coachName) },
    ).joinToString(" · ")
    // paidTo is the latest validTo among subscriptions that are not canceled, and it is null when
    // none are left.
    val paidTo = card.subscriptions.filter { it.status != "canceled" }.maxOfOrNull { it.validTo }
    val paidActive = paidTo != null && paidTo >= today()
    // Example: with no subscriptions the text is "без абонемента". A latest validTo before today
    // gives "истёк …", and today or later gives "до …". Expired and missing states are drawn in
    // Ink.
    val paidText = when {
        paidTo == null -> "без абонемента"
        !paidActive -> "истёк ${formatDate(paidTo)}"
        else -> "до ${formatDate(paidTo)}"
    }
    val sold = screen.sold?.takeIf { it.athleteId == card.athlete.id }
    // Among approved enterobiasis certificates, the one with the greatest validTo is picked. A
    // null validTo is compared as an empty string, so it ranks lowest.
    val entero = card.certificates.filter { it.kind == "enterobiasis" && it.status == "approved" }.maxByOrNull { it.validTo.orEmpty() }
    val certTo = entero?.validTo
    // A certificate counts as absent when there is none or its validTo is before today. An
    // approved certificate with a null validTo counts as present.
    val certAbsent = entero == null || certTo != null && certTo < today()
    val certNotRequired = card.athlete.certRequired == false
    val healthChecked = card.athlete.cleared != null
    val healthRow = certNotRequired && healthChecked
    // When cleared is known, the alarm is just its negation. Otherwise the alarm is raised only
    // when a required certificate is absent.
    val certAlarm = card.athlete.cleared?.not() ?: (certAbsent && !certNotRequired)
    // Revoking is offered when the athlete is cleared. When cleared is null, it is offered when a
    // current certificate exists.
    val canRevoke = card.athlete.cleared ?: !certAbsent
    // Order matters, because the first matching branch wins. Example: certRequired false, cleared
    // null and no certificate give "не требуется (12+)". Cleared false with a valid certificate
    // gives "нет действующей справки", before the date branches are reached.
    val certText = when {
        healthRow && card.athlete.cleared == true -> "справка о здоровье принята"
        healthRow -> healthIssueText(card.athlete.healthStatus)
        // Справка на энтеробиоз не требуется.
        certNotRequired && certAbsent -> "не требуется (12+)"
        card.athlete.cleared == false && !certAbsent -> "нет действующей справки"
        entero == null -> "справки нет"
        certTo == null -> "энтеробиоз в порядке"
        certTo < today() -> "справка истекла ${formatDate(certTo)}"
        else -> "энтеробиоз до ${formatDate(certTo)}"
    }
    // First-month data is used only while the athlete is in at least one group, otherwise gaps and
    // year stay empty.
    val firstMonth = screen.cardFirstMonth?.takeIf { card.groups.isNotEmpty() }
    val firstMonthGaps = firstMonth?.let(::firstMonthGaps).orEmpty()
    val firstMonthYear = firstMonth?.let(::firstMonthSchoolYear).orEmpty()

    LazyColumn(Modifier.fillMaxWidth()) {
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                ScreenHeader(card.athlete.name, onBack = viewModel::closeCard)
                Text(meta, color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)
                Spacer(Modifier.height(8.dp))
                Text(
                    paidText,
                    color = if (!paidActive) Ink else Neutral700,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                )
                Text(
                    certText,
                    color = if (certAlarm) Ink else Neutral700,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                )
                // The school-year gaps line appears only when there is at least one gap.
                if (firstMonthGaps.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "$firstMonthYear: ${firstMonthGaps.joinToString(", ")}",
                        color = Neutral700,
                        fontSize = 13.5.sp,
                        lineHeight = 18.sp,
                    )
                }
            }
        }
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                Spacer(Modifier.height(8.dp))
                PoolButton("Изменить", { editing = true }, PoolButtonVariant.Secondary)
                // The same dialog handles both first enrolment and transfer, and only the label
                // depends on whether a group exists.
                PoolButton(if (grp == null) "В группу" else "Перевести", { transferring = true }, PoolButtonVariant.Secondary)
                PoolButton("Написать родителю", { writing = true }, PoolButtonVariant.Secondary)
                PoolButton("Документы", { documents = true }, PoolButtonVariant.Secondary)
                // Hidden when canRevoke is false, so there is no revoke action without clearance
                // or a current certificate.
                if (canRevoke) {
                    PoolButton("Снять допуск", { revoking = true }, PoolButtonVariant.Secondary)
                }
                // These buttons appear only with a parent, which matches the parent guards on
                // their dialogs above.
                if (parent != null) {
                    PoolButton("Одна семья с…", { linking = true }, PoolButtonVariant.Secondary)
                    PoolButton("Разъединить семью", { unlinking = true }, PoolButtonVariant.Secondary)
                    PoolButton("Перенести к другому родителю", { moving = true }, PoolButtonVariant.Secondary)
                    PoolButton("Сбросить пароль", { resetting = true }, PoolButtonVariant.Secondary)
                    PoolButton("Телефон для входа", { changingPhone = true }, PoolButtonVariant.Secondary)
                }
                PoolButton("Очистить историю", { clearingHistory = true }, PoolButtonVariant.Secondary)
                PoolButton("Убрать из бассейна", { archiving = true }, PoolButtonVariant.Secondary)
            }
        }
    }
}
