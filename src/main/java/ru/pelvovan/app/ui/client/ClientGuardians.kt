/*
 * Renders the second-parent (guardian) part of the client app in Compose. It covers per-athlete
 * sections for the main parent, access-request cards for the parent who asks, and the dialogs for
 * inviting, showing a link, removing, leaving and accepting. ClientGuardiansScreen collects
 * ClientState from ClientViewModel and keeps which dialog is open in three remembered states. It
 * hands those state holders to clientGuardiansLazyContent, which builds the list items. Rows never
 * change data themselves: their buttons call back up to view-model methods, and most are disabled
 * while state.guardianBusy is true. Share links returned for invites are kept in
 * state.guardianLinks, keyed by invite id, and GuardianLinkActions shares or copies them.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PhoneField
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolFormField
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.divider
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta100
import ru.pelvovan.app.core.design.magenta300
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.paper
import ru.pelvovan.app.core.design.phoneComplete
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.poolCornerSmall
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.Guardian
import ru.pelvovan.app.data.remote.GuardianAccessRequest
import ru.pelvovan.app.data.remote.GuardianAsked
import ru.pelvovan.app.data.remote.GuardianInvite
import ru.pelvovan.app.data.remote.GuardianInviteCreated
import ru.pelvovan.app.data.remote.GuardiansResponse
import ru.pelvovan.app.data.remote.SecondParentMatch
import ru.pelvovan.app.shareText

/**
 * Same wording as the warning drawn under each access request row and at the end of
 * guardianAccessWhat.
 */
const val GuardianAskCaution =
    "Дайте доступ, только если узнаёте этого человека: номер телефона бассейн не проверяет."

/**
 * Note for an athlete seen as second parent. The main parent is added only when the name is
 * non-blank: mainParent "N" gives "Вы — второй родитель. Основной: N", while null or "  " gives
 * just "Вы — второй родитель".
 */
@Composable
fun GuardedNote(athlete: Athlete) {
    val mainParent = athlete.mainParent?.takeIf { it.isNotBlank() }
    val who = mainParent?.let { ". Основной: $it" } ?: ""
    NoteText("Вы — второй родитель$who", cyan700)
}

/**
 * Per-athlete section listing access requests, linked and pending guardians
 * with Remove / Invite controls.
 */
@Composable
fun GuardiansSection(
    athlete: Athlete,
    guardians: GuardiansResponse,
    /** Returned share links, keyed by invite id. */
    links: Map<String, GuardianInviteCreated>,
    busy: Boolean,
    onInvite: () -> Unit,
    onRemove: (Guardian) -> Unit,
    onCancel: (GuardianInvite) -> Unit,
    onReinvite: (GuardianInvite) -> Unit,
    onShare: (GuardianInviteCreated) -> Unit,
    onCopy: (GuardianInviteCreated) -> Unit,
    onApproveRequest: (GuardianAccessRequest) -> Unit = {},
    onDeclineRequest: (GuardianAccessRequest) -> Unit = {},
    title: String = "Второй родитель",
) {
    // The response carries guardians, invites and requests for all athletes at once, so each list
    // is narrowed to this athlete's id. An athlete with none of them shows only the explanation
    // and the invite button.
    val linked = guardians.guardians.filter { it.athleteId == athlete.id }
    val pending = guardians.invites.filter { it.athleteId == athlete.id }
    val accessRequests = guardians.requests.filter { it.athleteId == athlete.id }
    Column(Modifier.padding(horizontal = poolScreenPadding)) {
        SectionKicker(title)
        Text(
            "Второй родитель видит ${nameAccusative(athlete.firstName)} так же, как вы: " +
                "расписание, посещения, квитанции и оплату по QR, переписку с тренером, " +
                "справки. Анкета, договор и документы — только у вас; " +
                "уведомления о квитанциях и напоминания об оплате тоже приходят только вам.",
            color = neutral700,
            fontSize = 13.5.sp,
            lineHeight = 18.sp,
        )

        // Incoming requests are drawn first, above linked guardians and pending invites. Each
        // request is bound into its own approve and decline lambdas, so the row callbacks take no
        // arguments.
        accessRequests.forEach { request ->
            AccessRequestRow(
                request = request,
                busy = busy,
                onApprove = { onApproveRequest(request) },
                onDecline = { onDeclineRequest(request) },
            )
        }

        // One row per linked guardian: a name/phone column that takes the free width, then the
        // remove button.
        linked.forEach { g ->
            Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    val phoneFormatted = g.phone?.let { formatPhone(it) }
                    // The title falls back from a non-blank name to the formatted phone and then
                    // to an empty string.
                    Text(g.name?.takeIf { it.isNotBlank() } ?: phoneFormatted ?: "", color = ink, fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold)
                    // The phone goes into the subtitle only when the name is shown as the title.
                    val sub = listOfNotNull(
                        if (!g.name.isNullOrBlank()) phoneFormatted else null,
                        g.createdAt?.let { "видит с ${formatDate(it)}" },
                    ).joinToString(" · ")
                    // With no subtitle phone and no createdAt, sub is an empty string and an empty
                    // Text is still composed.
                    Text(sub, color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)
                }
                Spacer(Modifier.width(10.dp))
                // This only reports the guardian through onRemove. In ClientGuardiansScreen that
                // opens RemoveGuardianDialog instead of unlinking at once.
                PoolButton("Убрать", { onRemove(g) }, PoolButtonVariant.Ghost, compact = true, enabled = !busy, uppercase = true)
            }
        }
        // The share link is looked up by invite id. A missing entry makes InviteRow offer
        // «Пригласить заново» instead of share and copy.
        pending.forEach { inv ->
            InviteRow(
                invite = inv,
                link = links[inv.id],
                busy = busy,
                onCancel = { onCancel(inv) },
                onReinvite = { onReinvite(inv) },
                onShare = onShare,
                onCopy = onCopy,
            )
        }

        Spacer(Modifier.height(12.dp))
        // The invite button stays visible even when guardians or invites already exist; it is only
        // disabled while busy.
        PoolButton("Пригласить второго родителя", onInvite, PoolButtonVariant.Secondary, enabled = !busy, uppercase = true)
    }
}

// One pending access request: who asks, when, and approve / decline buttons.
@Composable
private fun AccessRequestRow(
    request: GuardianAccessRequest,
    busy: Boolean,
    onApprove: () -> Unit,
    onDecline: () -> Unit,
) {
    // A null or blank name falls back to the generic label, so who is never null.
    val who = request.name?.takeIf { it.isNotBlank() } ?: "Второй родитель"
    Column(Modifier.fillMaxWidth().padding(top = 12.dp)) {
        // Server text wins when non-blank. Otherwise listOfNotNull can only drop a missing phone:
        // name null with a phone gives "Второй родитель, <formatted phone>, просит доступ".
        Text(
            text = request.text?.takeIf { it.isNotBlank() }
                ?: (listOfNotNull(who, request.phone?.let(::formatPhone)).joinToString(", ") + ", просит доступ"),
            color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp,
        )
        // Missing dates are dropped before joining, so the note is at least "ждёт вашего ответа",
        // e.g. "ждёт вашего ответа · с <date> · запрос действует до <date>".
        NoteText(
            listOfNotNull(
                "ждёт вашего ответа",
                request.createdAt?.let { "с ${formatDate(it)}" },
                request.expiresAt?.let { "запрос действует до ${formatDate(it)}" },
            ).joinToString(" · "),
            color = magenta700,
        )
        Text(
            "Дайте доступ, только если узнаёте этого человека: номер телефона бассейн не проверяет.",
            color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
            modifier = Modifier.padding(top = 2.dp),
        )
        FlowRow(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Approve and decline are both disabled while busy.
            PoolButton("Дать доступ", onApprove, variant = PoolButtonVariant.Secondary, enabled = !busy, compact = true)
            PoolButton("Не давать", onDecline, variant = PoolButtonVariant.Ghost, destructive = true, enabled = !busy, compact = true)
        }
    }
}

/**
 * Plain-string form of the access explanation, with the athlete's first name passed through
 * nameAccusative.
 */
fun guardianAccessWhat(athlete: Athlete): String =
    "Второй родитель будет видеть ${nameAccusative(athlete.firstName)} так же, как вы: расписание, посещения, квитанции, переписку с тренером. " +
        "Анкета и договор останутся только у вас. Дайте доступ, только если узнаёте этого человека: номер телефона бассейн не проверяет."

/**
 * Inline banner for a SecondParentMatch. It always shows match.text, and adds the explanation and
 * the ask button only when canAsk is true.
 */
@Composable
fun SecondParentBanner(match: SecondParentMatch, busy: Boolean, onAsk: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    Column(
        Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding, vertical = 7.dp).clip(shape)
            .background(magenta100).border(1.dp, magenta300, shape).padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Text(match.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = ink, lineHeight = 21.sp)
        if (match.canAsk) {
            // A null, empty or whitespace-only child name becomes "ребёнок"; a name with spaces
            // around it is trimmed before use.
            val who = (match.child ?: "").trim().ifEmpty { "ребёнок" }
            Text(
                "Попросите доступ: основной родитель получит запрос и ответит одним нажатием. " +
                    "Как только он даст доступ, $who появится в вашем списке — с расписанием, квитанциями и перепиской.",
                fontSize = 13.5.sp,
                color = neutral700,
                lineHeight = 18.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
            Spacer(Modifier.height(10.dp))
            // The label switches to «Отправляю…» and the button is disabled while busy.
            PoolButton(
                text = if (busy) "Отправляю…" else "Попросить доступ",
                enabled = !busy,
                full = true,
                onClick = onAsk,
            )
        }
    }
}

/**
 * «Ребёнок уже записан»: tells a second parent that the child is already enrolled and, when allowed,
 * lets them ask the main parent for access. The child appears in their list once access is given.
 */
// Child name and gender come from the match, so the second parent only presses one button.
@Composable
fun SecondParentAskDialog(
    match: SecondParentMatch,
    busy: Boolean,
    onAsk: () -> Unit,
    onClose: () -> Unit,
) {
    // kid is null for a missing or blank name. That drives both the generic title and the
    // "ребёнок" fallback in the text below.
    val kid = match.child?.trim()?.takeIf { it.isNotEmpty() }
    // Only the exact codes "f" and "m" pick a gendered form. Gender "f" with a child name gives
    // «<name> уже записана»; null or any other code uses «записан(а)».
    val enrolled = when (match.gender) { "f" -> "записана"; "m" -> "записан"; else -> "записан(а)" }
    PoolDialog(
        title = if (kid != null) "$kid уже $enrolled" else "Ребёнок уже записан",
        onClose = onClose,
        buttons = {
            if (match.canAsk) {
                // Asking allowed gives two buttons. Otherwise the else branch leaves only
                // «Понятно», which just closes the dialog.
                PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary)
                PoolButton(if (busy) "Отправляю…" else "Попросить доступ", onAsk, enabled = !busy)
            } else PoolButton("Понятно", onClose)
        },
    ) {
        DialogText(match.text)
        // The note about withdrawing the application appears only when asking is possible.
        if (match.canAsk) {
            Spacer(Modifier.height(10.dp))
            DialogText(
                "Заявка в бассейн не нужна — её снимем, а основному родителю уйдёт запрос. " +
                    "Как только он даст доступ, ${kid ?: "ребёнок"} появится в вашем списке и придёт уведомление.",
                color = neutral700,
            )
        }
    }
}

// Shows the access dialog while the state holds a pending access ask; nothing otherwise.
@Composable
fun SecondParentAskHost(viewModel: ClientViewModel, state: ClientState) {
    // The early return composes nothing, so the dialog is present exactly while state.askAccessFor
    // is non-null.
    val ask = state.askAccessFor ?: return
    val match = ask.match
    // onAsk is remembered per viewModel and ask, so it is rebuilt only when a different ask
    // arrives; it sends that ask's requestId.
    SecondParentAskDialog(
        match = match,
        busy = state.guardianBusy,
        onAsk = remember(viewModel, ask) { { viewModel.askGuardianAccess(ask.requestId) } },
        onClose = viewModel::closeAccessAsk,
    )
}

/**
 * Card for an ask whose answer period ran out. guardianAskedItems draws it instead of the live
 * card when one.expired is true.
 */
@Composable
private fun ExpiredAskRow(
    one: GuardianAsked,
    busy: Boolean,
    onRenew: () -> Unit,
) {
    // Карточка истёкшего запроса: текст запроса · даты · примечание под ним · «Попросить снова».
    Column(modifier = Modifier.fillMaxWidth().poolBlock()) {
        // Server text wins when non-blank; otherwise a fixed sentence about the two-week wait is
        // shown.
        Text(
            text = one.text?.takeIf { it.isNotBlank() } ?: "Запрос доступа устарел: основной родитель не ответил за две недели.",
            fontSize = 15.sp,
            color = Ink,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 20.sp,
        )
        val parts: List<String?> = listOf(
            one.createdAt?.let { "отправлен ${formatDate(it)}" },
            one.expiresAt?.let { "срок ответа вышел ${formatDate(it)}" },
        )
        // If both dates are missing, the join is empty and takeIf turns it into null, so the
        // fallback below is used. With only createdAt the note reads "отправлен <date>".
        val sub: String? = parts.filterNotNull().joinToString(" · ").takeIf { it.isNotBlank() }
        NoteText(text = sub ?: "срок ответа вышел", color = Magenta700)
        // Renewing is the only action offered here; the live card's cancel button does not appear
        // for an expired ask.
        PoolButton(
            text = "Попросить снова",
            onClick = onRenew,
            variant = PoolButtonVariant.Secondary,
            enabled = !busy,
            fullWidth = true,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}

/**
 * Row for a pending invite. The title is the non-blank name, else the formatted phone, else empty.
 */
@Composable
private fun InviteRow(
    invite: GuardianInvite,
    link: GuardianInviteCreated?,
    busy: Boolean,
    onCancel: () -> Unit,
    onReinvite: () -> Unit,
    onShare: (GuardianInviteCreated) -> Unit,
    onCopy: (GuardianInviteCreated) -> Unit,
) {
    val phone = invite.phone?.let(::formatPhone)
    Column(Modifier.fillMaxWidth().padding(top = 12.dp)) {
        Text(
            text = invite.name?.takeIf { it.isNotBlank() } ?: phone.orEmpty(),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            color = ink,
            lineHeight = 20.sp,
        )
        // The phone goes into the note only when the name took the title, so it is not shown
        // twice. expiresAt adds the link's end date.
        NoteText(
            listOfNotNull(
                "приглашение ждёт ответа",
                phone.takeIf { !invite.name.isNullOrBlank() },
                invite.expiresAt?.let { "ссылка действует до ${formatDate(it)}" },
            ).joinToString(" · "),
            color = cyan700,
        )
        FlowRow(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A link exists only for invites found in state.guardianLinks. Share and copy are not
            // gated by busy, while reinvite and cancel are.
            if (link != null) {
                PoolButton("Поделиться", { onShare(link) }, PoolButtonVariant.Secondary, small = true)
                PoolButton("Скопировать ссылку", { onCopy(link) }, PoolButtonVariant.Ghost, small = true)
            } else {
                PoolButton("Пригласить заново", onReinvite, PoolButtonVariant.Secondary, enabled = !busy, small = true)
            }
            // Cancel is always shown, after whichever pair of buttons comes first.
            PoolButton("Отменить", onCancel, PoolButtonVariant.Ghost, danger = true, enabled = !busy, small = true)
        }
    }
}

/**
 * Builds the share and copy handlers once per clipboard and viewModel. Every InviteRow and
 * GuardianLinkDialog reuse them.
 */
@Composable
fun rememberGuardianLinkActions(viewModel: ClientViewModel): GuardianLinkActions {
    val clipboard = LocalClipboardManager.current
    // copy always puts the bare url on the clipboard, unlike share, which prefers link.text.
    return remember(clipboard, viewModel) {
        GuardianLinkActions(
            share = { link ->
                val text = link.text?.takeIf { it.isNotBlank() } ?: link.url
                if (!shareText(text)) {
                    // Reached when shareText returns false. The same text (the message when
                    // non-blank, otherwise the url) goes to the clipboard, and the view model is
                    // told a link was copied.
                    clipboard.setText(AnnotatedString(text))
                    viewModel.guardianLinkCopied()
                }
            },
            copy = { link ->
                clipboard.setText(AnnotatedString(link.url))
                viewModel.guardianLinkCopied()
            },
        )
    }
}

// Dialog that asks for the second guardian's full name and phone and requests an invite link.
@Composable
fun InviteGuardianDialog(
    athlete: Athlete,
    busy: Boolean,
    onSend: (String, String) -> Unit,
    onClose: () -> Unit,
) {
    // Both fields start empty and live only while the dialog is composed, so closing and reopening
    // it gives a blank form.
    var fio by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    // The send button needs a non-blank name, a phone that phoneComplete accepts, and no request
    // in flight. The name is trimmed before sending; the phone is passed as typed.
    PoolDialog("Пригласить второго родителя", onDismiss = onClose, actions = {
        PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary)
        PoolButton(
            if (busy) "Получаю…" else "Получить ссылку",
            { onSend(fio.trim(), phone) },
            enabled = fio.isNotBlank() && phoneComplete(phone) && !busy,
        )
    }) {
        DialogText(
            "Бассейн выдаст ссылку на 7 дней — перешлите её в мессенджере. По ней второй " +
                "родитель придумает свой пароль и будет видеть ${nameAccusative(athlete.firstName)} " +
                "в кабинете и в приложении.",
            neutral700,
        )
        Spacer(Modifier.height(12.dp))
        // The name field is disabled while busy, so it cannot be edited while the request is
        // running.
        PoolField(
            fio, { fio = it }, "ФИО второго родителя", placeholder = "Фамилия Имя Отчество",
            enabled = !busy,
        )
        Spacer(Modifier.height(10.dp))
        PhoneField(
            phone, { phone = it }, label = "Его телефон",
            supportingText = "Ссылка сработает только для этого номера", enabled = !busy,
        )
    }
}

/**
 * Shows a freshly created invite link with Done, Copy and Share. Share and copy are delegated to
 * the caller; the dialog itself only tracks the copied label.
 */
@Composable
internal fun GuardianLinkDialog(
    link: GuardianInviteCreated,
    onShare: () -> Unit,
    onCopy: () -> Unit,
    onClose: () -> Unit,
) {
    // Label flips to "Скопировано" after a tap; resets when the link changes.
    var copied by remember(link.id) { mutableStateOf(false) }
    PoolDialog(
        title = "Ссылка готова",
        onDismiss = onClose,
        actions = {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Buttons wrap onto further lines when the dialog is narrow and stay aligned to
                // the end.
                PoolButton("Готово", onClick = onClose, variant = PoolButtonVariant.Secondary, compact = true)
                // The label switches after onCopy has run. Later taps copy again, and the label
                // stays «Скопировано».
                PoolButton(
                    if (copied) "Скопировано" else "Скопировать",
                    onClick = {
                        onCopy()
                        copied = true
                    },
                    variant = PoolButtonVariant.Ghost,
                    compact = true,
                )
                PoolButton("Поделиться", onClick = onShare, compact = true)
            }
        },
    ) {
        DialogText(
            "Перешлите её второму родителю в мессенджере. Открыв ссылку, он придумает свой пароль — или войдёт своим, если уже заходил в кабинет с этим номером, — и увидит ребёнка.",
            color = neutral700,
        )
        Spacer(Modifier.height(12.dp))
        // The link itself, set apart in a bordered box.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(poolCornerSmall))
                .background(paper)
                .border(1.dp, divider, RoundedCornerShape(poolCornerSmall))
                .padding(12.dp),
        ) {
            // The url is shown verbatim so the user can check or copy it by hand.
            Text(link.url, color = ink, fontSize = 13.5.sp, lineHeight = 18.sp)
        }
        Spacer(Modifier.height(12.dp))
        // Only known limits are listed. Both known gives "Действует до <date>, только для номера
        // <phone>. " before the fixed sentence; neither known leaves just that sentence.
        val limits = listOfNotNull(
            link.expiresAt?.let { "Действует до ${formatDate(it)}" },
            link.phone?.let { "только для номера ${formatPhone(it)}" },
        ).joinToString(", ")
        DialogText(
            buildString {
                // The ". " separator is added only when there is a non-empty limits prefix.
                if (limits.isNotBlank()) append(limits, ". ")
                append(
                    "Бассейн ссылку не хранит: потеряется — нажмите «Пригласить заново», прежняя перестанет работать.",
                )
            },
            color = neutral700,
        )
    }
}

// Guardian-related dialogs: removing a second guardian, leaving a guarded athlete, and accepting an invite.
@Composable
fun RemoveGuardianDialog(
    guardian: Guardian,
    athlete: Athlete?,
    busy: Boolean,
    onConfirm: () -> Unit,
    onClose: () -> Unit,
) {
    // Falls back to the formatted phone when the name is null or blank.
    val who = guardian.name?.takeIf { it.isNotBlank() } ?: formatPhone(guardian.phone)
    PoolDialog(
        title = "Убрать второго родителя?",
        onClose = onClose,
        actions = {
            PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary)
            PoolButton("Убрать", onConfirm, danger = true, enabled = !busy)
        },
    ) {
        // athlete is null when the guardian's athleteId matches no athlete in state, which gives
        // the generic "ребёнка".
        val child = athlete?.let { nameAccusative(it.firstName) } ?: "ребёнка"
        DialogText(
            "$who больше не увидит $child в кабинете и приложении. Пригласить снова можно в любой момент.",
            neutral700,
        )
    }
}

/**
 * Confirmation for a second parent who gives up seeing an athlete. Its confirm button is marked
 * danger and is disabled while busy.
 */
@Composable
fun LeaveGuardedDialog(
    athlete: Athlete,
    busy: Boolean,
    onConfirm: () -> Unit,
    onClose: () -> Unit,
) {
    PoolDialog(
        title = "Больше не видеть ${nameAccusative(athlete.firstName)}?",
        onClose = onClose,
        actions = {
            PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary)
            // Необратимо со своей стороны: вернуть ребёнка может только новое приглашение от того,
            // кто его ведёт.
            PoolButton(
                "Больше не видеть",
                onConfirm,
                danger = true,
                enabled = !busy,
            )
        },
    ) {
        // " (name)" is added after «родителя» only for a non-blank mainParent; otherwise the
        // sentence reads without it.
        val parent = athlete.mainParent?.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty()
        DialogText(
            "${athlete.firstName} пропадёт из вашего кабинета и приложения — вместе с расписанием, квитанциями и перепиской. У основного родителя$parent всё останется как было. Вернуть ребёнка можно только новым приглашением от него.",
            neutral700,
        )
    }
}

/**
 * Accept needs non-blank text and no request in flight. The pasted text is sent untrimmed.
 */
@Composable
fun AcceptInviteDialog(
    busy: Boolean,
    onSend: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Held as a MutableState rather than a delegated var so it can be handed to
    // acceptInviteDialogContent, which both reads and writes it.
    val link = remember { mutableStateOf("") }
    PoolDialog(
        title = "Ссылка от другого родителя",
        onClose = onClose,
        actions = {
            PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary)
            PoolButton("Принять", onClick = { onSend(link.value) }, enabled = link.value.isNotBlank() && !busy)
        },
    ) {
        acceptInviteDialogContent(busy, link)
    }
}

// Body of the accept-invite dialog: explanation text and the field for pasting the invite link.
@Composable
private fun ColumnScope.acceptInviteDialogContent(busy: Boolean, linkDelegate: MutableState<String>) {
    DialogText("Вас пригласили видеть ребёнка вторым родителем? Вставьте ссылку из сообщения целиком — ребёнок появится в «Детях». Сработает, только если приглашение отправили на ваш номер.", neutral700)
    Spacer(modifier = Modifier.height(12.dp))
    // Reading value here makes typing recompose the field with the new text.
    val s = linkDelegate.value
    PoolField(
        label = "Ссылка",
        value = s,
        onValueChange = { linkDelegate.value = it },
        placeholder = "https://…/invite/#…",
        singleLine = false,
        minLines = 2,
        enabled = !busy,
    )
}
/**
 * Underlined row of text whose only job is to open the accept dialog. heightIn keeps the tap area
 * at least 48dp tall even for one line of text.
 */
@Composable
fun AcceptInviteLink(onClick: () -> Unit) {
    androidx.compose.foundation.layout.Box(
        modifier = androidx.compose.ui.Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = ru.pelvovan.app.core.design.poolScreenPadding),
        contentAlignment = androidx.compose.ui.Alignment.CenterStart
    ) {
        androidx.compose.material3.Text(
            text = "Вам прислали ссылку-приглашение от другого родителя?",
            color = ru.pelvovan.app.core.design.cyan700,
            fontSize = 13.5.sp,
            lineHeight = 18.sp,
            textDecoration = androidx.compose.ui.text.style.TextDecoration.Underline
        )
    }
}

// Guardians screen: lists the client's own athletes and wires the invite, link,
// removal and accept dialogs to the view model.
@Composable
fun ClientGuardiansScreen(viewModel: ClientViewModel, onBack: () -> Unit) {
    // The State holders are kept alongside their delegated vars, because
    // clientGuardiansLazyContent receives the holders and reads or sets them from inside list
    // items.
    val stateDelegate = viewModel.state.collectAsStateWithLifecycle()
    val state by stateDelegate
    val inviteForState = remember { mutableStateOf<Athlete?>(null) }
    var inviteFor by inviteForState
    val removingState = remember { mutableStateOf<Guardian?>(null) }
    var removingGuardian by removingState
    val acceptingState = remember { mutableStateOf(false) }
    var accepting by acceptingState
    val links = rememberGuardianLinkActions(viewModel)
    PoolBackHandler(onBack = onBack)
    // As soon as a created link is shown, the invite dialog is closed, so the link dialog takes
    // its place instead of stacking on top of it.
    LaunchedEffect(state.guardianLinkShown) { if (state.guardianLinkShown != null) inviteFor = null }
    // Only athletes the client enrolled get a section; guarded athletes and the client's own
    // profile (isSelf) are excluded.
    val own = state.athletes.filter { !it.guarded && !it.isSelf }
    LazyColumn(Modifier.fillMaxSize()) { clientGuardiansLazyContent(own, viewModel, onBack, stateDelegate, links, inviteForState, removingState, acceptingState) }
    val invitee = inviteFor
    // The invite dialog stays open after sending, until a link is shown or the user closes it.
    if (invitee != null) InviteGuardianDialog(invitee, state.guardianBusy,
        { fio, phone -> sendGuardianInvite(viewModel, invitee, fio, phone) }, { inviteFor = null })
    val shown = state.guardianLinkShown
    // Link dialog visibility follows the view model's guardianLinkShown, and closing goes through
    // viewModel.closeGuardianLink.
    if (shown != null) GuardianLinkDialog(shown, { links.share(shown) }, { links.copy(shown) }, viewModel::closeGuardianLink)
    val removed = removingGuardian
    if (removed != null) {
        // Finds the guardian's athlete for the dialog text; a miss passes null.
        val removedChild = state.athletes.firstOrNull { it.id == removed.athleteId }
        RemoveGuardianDialog(removed, removedChild, state.guardianBusy,
            { confirmGuardianRemoval(viewModel, removed, onDismiss = { removingGuardian = null }) }, { removingGuardian = null })
    }
    // The accept dialog closes right after the text is handed to the view model, without waiting
    // for the outcome.
    if (accepting) AcceptInviteDialog(state.guardianBusy,
        { text -> acceptGuardianInvite(viewModel, text, onDismiss = { accepting = false }) }, { accepting = false })
}

/**
 * Item shown instead of every athlete section when guardians data is null.
 */
private val guardiansSecondParentNotLoaded: (@Composable LazyItemScope.() -> Unit) =
    @Composable {
        Text(
            "Сведения о втором родителе не загрузились. Потяните вниз на «Главном», чтобы обновить.",
            modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 12.dp),
            fontSize = 14.sp,
            lineHeight = 19.sp,
            color = neutral700,
        )
    }

/**
 * Item shown when the client has no athletes of their own.
 */
private val guardiansInviteSecondParent: (@Composable LazyItemScope.() -> Unit) =
    @Composable {
        Text(
            "Пригласить второго родителя может тот, кто записывал ребёнка.",
            modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 12.dp),
            fontSize = 14.sp,
            lineHeight = 19.sp,
            color = neutral700,
        )
    }

/**
 * Forwards the form values unchanged; the name was already trimmed in InviteGuardianDialog.
 */
private fun sendGuardianInvite(viewModel: ClientViewModel, athlete: Athlete, fio: String, phone: String) =
    viewModel.createGuardianInvite(athlete, fio, phone)

/** Убрать второго родителя и закрыть подтверждение. */
private fun confirmGuardianRemoval(viewModel: ClientViewModel, guardian: Guardian, onDismiss: () -> Unit) {
    // The view-model call comes first, then the confirmation is dismissed at once, without waiting
    // for the result.
    viewModel.unlinkGuardian(guardian)
    onDismiss()
}

/**
 * Same order as removal: hand the pasted text to the view model, then close.
 */
private fun acceptGuardianInvite(viewModel: ClientViewModel, text: String, onDismiss: () -> Unit) {
    viewModel.acceptGuardianInvite(text)
    onDismiss()
}

/** Поделиться ссылкой-приглашением или скопировать её. */
class GuardianLinkActions(
    val share: (GuardianInviteCreated) -> Unit,
    val copy: (GuardianInviteCreated) -> Unit,
)

/**
 * Запросы доступа одним блоком, каждый отдельной карточкой; просроченный
 * показывается строкой с повторной отправкой.
 */
fun LazyListScope.guardianAskedItems(
    asked: List<GuardianAsked>,
    busy: Boolean,
    onCancel: (GuardianAsked) -> Unit,
    onRenew: (GuardianAsked) -> Unit,
    kicker: Boolean = true,
) {
    /**
     * An empty list adds no items at all, not even the kicker.
     */
    if (asked.isEmpty()) return
    if (kicker) {
        item(key = "asked-kicker") {
            Column(modifier = Modifier.padding(horizontal = poolScreenPadding)) {
                // Singular heading for one ask, plural for two or more.
                SectionKicker(if (asked.size == 1) "Запрос доступа" else "Запросы доступа")
            }
        }
    }
    asked.forEach { one ->
        item(key = "asked-${one.id}") {
            // An expired ask gets ExpiredAskRow, and return@item skips the live-card layout below.
            if (one.expired) {
                ExpiredAskRow(one, busy) { onRenew(one) }
                return@item
            }
            Column(modifier = Modifier.fillMaxWidth().poolBlock()) {
                Text(
                    text = one.text?.takeIf { it.isNotBlank() } ?: "Запрос доступа отправлен, ждём ответа.",
                    color = Ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 20.sp,
                )
                // Falls back to "ждём ответа" when neither date is known.
                NoteText(
                    listOfNotNull(
                        one.createdAt?.let { "отправлен ${formatDate(it)}" },
                        one.expiresAt?.let { "ждём ответа до ${formatDate(it)}" },
                    ).joinToString(" · ").ifBlank { "ждём ответа" },
                    Cyan700,
                )
                Text(
                    text = "Как только основной родитель даст доступ, ребёнок появится в вашем списке и придёт уведомление.",
                    modifier = Modifier.padding(top = 2.dp),
                    color = Neutral700,
                    fontSize = 13.5.sp,
                    lineHeight = 18.sp,
                )
                // Cancels this particular ask through onCancel.
                PoolButton(
                    "Отменить запрос",
                    { onCancel(one) },
                    PoolButtonVariant.Ghost,
                    true,
                    !busy,
                    true,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
    }
}

/** Содержимое списка экрана «Второй родитель»: заголовок, блок на каждого спортсмена,
 *  входящие запросы и ссылка для принятия приглашения. */
private fun LazyListScope.clientGuardiansLazyContent(
    own: List<Athlete>,
    viewModel: ClientViewModel,
    onBack: () -> Unit,
    state: State<ClientState>,
    linkActions: GuardianLinkActions,
    inviteFor: MutableState<Athlete?>,
    removingGuardian: MutableState<Guardian?>,
    accepting: MutableState<Boolean>,
) {
    // The header is always the first item, whatever state the data is in.
    item {
        Column(Modifier.padding(horizontal = poolScreenPadding)) {
            ScreenHeader("Второй родитель", "видит детей так же, как вы", onBack)
        }
    }

    // Null guardians is checked before the empty-athlete case, so the "not loaded" text wins even
    // when own is empty.
    val guardians = state.value.guardians
    when {
        guardians == null -> item(content = guardiansSecondParentNotLoaded)
        own.isEmpty() -> item(content = guardiansInviteSecondParent)
        else -> own.forEach { athlete ->
            item(key = "guardians-${athlete.id}") {
                // Callbacks are remembered inside each item. The invite lambda is keyed on
                // athlete, so it opens the dialog for this row's athlete; link sharing and copying
                // reuse the screen-wide linkActions.
                GuardiansSection(
                    athlete,
                    guardians,
                    state.value.guardianLinks,
                    state.value.guardianBusy,
                    remember(athlete) { { inviteFor.value = athlete } },
                    // Удаление идёт через подтверждающий диалог, здесь только запоминаем опекуна.
                    remember { { it: Guardian -> removingGuardian.value = it } },
                    remember(viewModel) { CancelGuardianInviteRef(viewModel) },
                    remember(viewModel) { ReinviteGuardianRef(viewModel) },
                    linkActions.share,
                    linkActions.copy,
                    remember(viewModel) { ApproveGuardianRequestRef(viewModel) },
                    remember(viewModel) { DeclineGuardianRequestRef(viewModel) },
                    // При одном спортсмене заголовок блока совпадает с заголовком экрана.
                    if (own.size > 1) athlete.fullName else "Второй родитель",
                )
            }
        }
    }

    // Asked items come after the sections and read guardians?.asked, so they appear even when own
    // is empty; null guardians yields none.
    guardianAskedItems(
        state.value.guardians?.asked ?: emptyList(),
        state.value.guardianBusy,
        CancelGuardianAskRef(viewModel),
        RenewGuardianAskRef(viewModel),
    )

    // Closing item. Its click only sets accepting to true, which ClientGuardiansScreen turns into
    // AcceptInviteDialog.
    item {
        Spacer(Modifier.height(12.dp))
        AcceptInviteLink(onClick = remember { { accepting.value = true } })
        Spacer(Modifier.height(24.dp))
    }
}
