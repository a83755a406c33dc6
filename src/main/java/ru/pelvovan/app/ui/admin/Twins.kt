/*
 * Builds the admin screens and dialogs for children who may be duplicates. Shared text helpers
 * turn a TwinCandidate into a heading, a birth part, a location part and one summary line, and
 * every dialog reuses them so a match reads the same everywhere. TwinApproveDialog keeps a
 * `confirming` state: choosing a twin replaces the list with a confirmation dialog, and only its
 * "Да, тот же" button calls onSame. TwinRetryDialog has only the server's message text, so it
 * splits that text into candidate lines. TwinPairsScreen reads pairs from AdminViewModel state,
 * calls loadTwinPairs on entry, on retry and on pull-to-refresh, and picks a skeleton, error,
 * empty or list view from whether the pairs are null and loading.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.PoolSkeletonRow
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.isoToShown
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.data.remote.TwinCandidate
import ru.pelvovan.app.data.remote.TwinPair

/** Заголовок блока дублей: «похоже», если хоть одно совпадение сильное. */
internal fun twinsTitle(twins: List<TwinCandidate>): String =
    if (twins.any { it.strong }) {
        "Похоже, это тот же ребёнок"
    } else {
        "Возможно, тот же ребёнок"
    }

/** Дата рождения для строки, иначе год рождения. */
internal fun twinBorn(twin: TwinCandidate): String? {
    // The full date is used only when isoToShown gives non-blank text. Otherwise the birth year is
    // used, and the result is null when neither exists, so callers can drop it with listOfNotNull.
    // For example, no date and birthYear 2015 gives "2015 г. р.".
    twin.birthDate?.let { iso ->
        val shown = isoToShown(iso)
        // Because let is inline, this return leaves twinBorn itself and not just the lambda, so
        // the year fallback below is skipped.
        if (!shown.isNullOrBlank()) return shown
    }
    return twin.birthYear?.let { "$it г. р." }
}

/** Где записан дубль: группа или заявка, ждущая решения. */
internal fun twinWhere(twin: TwinCandidate): String = when {
    // Groups are checked before the waiting flag, so a twin that is in a group and also has a
    // pending request shows only the group.
    !twin.groups.isNullOrBlank() -> "группа «${twin.groups}»"
    twin.waiting -> "заявка на запись ждёт решения"
    else -> "без группы"
}

/**
 * Строка дубля: имя с номером и дата — семья и телефон родителя —
 * где записан.
 */
internal fun twinLine(twin: TwinCandidate): String {
    // A blank phone becomes null and is dropped by listOfNotNull, which avoids a dangling ", "
    // after the family part.
    val phone = twin.parentPhone?.takeIf { it.isNotBlank() }?.let(::formatPhone)
    // sameFamily is checked before the parent name, so a same-family twin never shows the parent's
    // name in this line, while TwinChild can show both.
    val family = when {
        twin.sameFamily -> "в этой же семье"
        !twin.parentName.isNullOrBlank() -> "родитель ${twin.parentName}"
        else -> "в другой семье"
    }
    // If kidNoText returns null, only the name is left; a blank name is shown as "Без имени".
    val name = listOfNotNull(twin.name.ifBlank { "Без имени" }, kidNoText(twin.accountNo))
        .joinToString(" ")
    // Three parts are joined with " — ": name and birth, family and phone, and location. For
    // example, a blank name, kidNoText giving null, year 2015, same family, no phone, no group and
    // not waiting gives "Без имени, 2015 г. р. — в этой же семье — без группы".
    return listOf(
        listOfNotNull(name, twinBorn(twin)).joinToString(", "),
        listOfNotNull(family, phone).joinToString(", "),
        twinWhere(twin)
    ).joinToString(" — ")
}

/**
 * Блок «возможно, это тот же ребёнок»: заголовок и строка на каждого
 * найденного. Кнопка «Открыть карточку» — только если передан [onOpenCard].
 */
@Composable
internal fun TwinWarning(twins: List<TwinCandidate>, onOpenCard: ((String) -> Unit)?) {
    // The heading comes from twinsTitle, so one strong match among several turns it into "Похоже".
    Column(Modifier.padding(top = 4.dp)) {
        Text(
            twinsTitle(twins),
            color = Magenta700,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 17.sp
        )
        twins.forEach { twin ->
            Text(twinLine(twin), color = Ink, fontSize = 13.sp, lineHeight = 17.sp, modifier = Modifier.padding(top = 2.dp))
            // A null onOpenCard hides the button for every twin. When a callback is given, each
            // twin's button passes that twin's own athleteId.
            if (onOpenCard != null) {
                PoolButton(
                    "Открыть карточку",
                    { onOpenCard(twin.athleteId) },
                    PoolButtonVariant.Ghost,
                    hero = true,
                    modifier = Modifier.offset(x = (-6).dp)
                )
            }
        }
    }
}

/**
 * Решение по заявке с возможным дублем: сначала выбрать, тот же это
 * ребёнок или другой.
 */
@Composable
fun TwinApproveDialog(
    request: PoolRequest,
    onSame: (TwinCandidate) -> Unit,
    onDifferent: () -> Unit,
    onClose: () -> Unit,
    /**
     * Записать найденного ребёнка в группу тренера; кнопка есть только
     * у дублей с владельцем. null — кнопки нет.
     */
    onJoin: ((TwinCandidate) -> Unit)? = null
) {
    // A null list becomes empty. Then `any` is false, so the heading says "Возможно", no twin rows
    // appear, and only the "other child" path is left.
    val twins = request.twins.orEmpty()
    // Выбранный дубль ждёт подтверждения «Это тот же ребёнок?».
    var confirming by remember { mutableStateOf<TwinCandidate?>(null) }
    // While a twin is chosen, only the confirmation dialog is composed and the function returns
    // early, so the two dialogs never show together. "Назад" or closing it sets confirming back to
    // null and brings the list back. "Да, тот же" calls onSame but does not clear confirming here.
    confirming?.let { twin ->
        PoolDialog(
            title = "Это тот же ребёнок?",
            onClose = { confirming = null },
            actions = {
                PoolButton("Назад", { confirming = null }, PoolButtonVariant.Secondary)
                PoolButton("Да, тот же", { onSame(twin) }, full = true)
            }
        ) {
            // The same twinLine as in the list, so the admin confirms exactly the row they picked.
            Text(twinLine(twin), color = Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 19.sp)
            Spacer(Modifier.height(8.dp))
            // The text depends on the request and the twin: the archive clause appears only when
            // request.athleteId is set, the family clause only for a twin from another family, and
            // the last sentence names the coach or the parent from byCoach.
            Text(
                sameChildConsequence(request, twin),
                color = Neutral700,
                fontSize = 14.sp,
                lineHeight = 19.sp
            )
        }
        return
    }
    // Дата рождения из заявки, иначе год из заявки или анкеты.
    val lifeBorn = request.childBirthDate?.let { isoToShown(it) }?.takeIf { it.isNotBlank() }
    // With no usable date, the request's own year is tried first and then payload.birthYear. If
    // all are missing, born is null and is left out of the subject line.
    val born = lifeBorn
        ?: (request.childBirthYear ?: request.payload?.birthYear)?.let { "$it г. р." }
    PoolDialog(
        title = "Возможный дубль",
        onClose = onClose,
        actions = { PoolButton("Отмена", onClose, PoolButtonVariant.Secondary) }
    ) {
        // Каждый возможный дубль — своей строкой со своими кнопками.
        Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState())) {
            // Missing parts are dropped and the rest are joined with " · ", for example who, then
            // "2015 г. р.", then "в «Дельфины»".
            val subject = listOfNotNull(request.who, born, request.groupName?.let { "в «$it»" }).joinToString(" · ")
            Text(subject, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp)
            Text(
                twinsTitle(twins) + " — уже есть в бассейне:",
                color = Magenta700,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 19.sp,
                modifier = Modifier.padding(top = 6.dp)
            )
            twins.forEach { twin ->
                Text(twinLine(twin), color = Ink, fontSize = 14.sp, lineHeight = 19.sp, modifier = Modifier.padding(top = 10.dp))
                Spacer(Modifier.height(6.dp))
                // This button only marks the twin for the confirmation step. Nothing reaches the
                // caller until that step is confirmed.
                PoolButton(
                    "Это тот же ребёнок",
                    { confirming = twin },
                    PoolButtonVariant.Secondary,
                    full = true,
                    hero = true
                )
                // The join button needs both a callback and a twin with an ownerId. It calls
                // onJoin at once and skips the confirmation step.
                if (onJoin != null && twin.ownerId != null) {
                    Spacer(Modifier.height(6.dp))
                    PoolButton(
                        "Тот же ребёнок — записать в группу тренера",
                        { onJoin(twin) },
                        PoolButtonVariant.Secondary,
                        hero = true,
                        maxLines = 2
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            // Unlike "the same child", this choice calls onDifferent directly with no second
            // confirmation.
            PoolButton(
                "Другой ребёнок (тёзка) — одобрить",
                onDifferent,
                outlined = true,
                maxLines = 2
            )
            Text(
                "Сервер запомнит, что это разные дети, и больше об этой паре не спросит.",
                color = Neutral700,
                fontSize = 13.sp,
                lineHeight = 17.sp,
                modifier = Modifier.padding(top = 8.dp)
            )
        }
    }
}

/** Что случится, если подтвердить, что это тот же ребёнок. */
internal fun sameChildConsequence(request: PoolRequest, twin: TwinCandidate): String =
    "Заявка будет отклонена" +
        (if (request.athleteId != null) ", карточка из заявки уйдёт в архив" else "") +
        (if (!twin.sameFamily) ", родители станут одной семьёй" else "") +
        ". " + if (request.byCoach) "Тренеру придёт объяснение." else "Родителю придёт объяснение."

/**
 * Сервер сообщил о возможном дубле: найденные дети разбираются из текста
 * сообщения, одобрить можно только как другого ребёнка.
 */
@Composable
fun TwinRetryDialog(retry: TwinRetry, onApprove: () -> Unit, onClose: () -> Unit) {
    // Parsing follows the message wording: it removes the leading prefix, cuts everything from ".
    // Если это тот же ребёнок" onward, splits on "; ", trims the parts and drops blank ones. For
    // example, "Возможный дубль: A; B. Если это тот же ребёнок…" gives ["A", "B"]. If the prefix
    // or the marker is missing, those steps leave the text as it is, so it still shows, split only
    // on "; ".
    val found = retry.message
        .removePrefix("Возможный дубль:")
        .substringBefore(". Если это тот же ребёнок")
        .split("; ").map { it.trim() }.filter { it.isNotBlank() }
    PoolDialog(
        title = "Возможный дубль",
        onClose = onClose,
        actions = { PoolButton("Отмена", onClose, PoolButtonVariant.Secondary) }
    ) {
        Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState())) {
            Text(retry.request.who, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp)
            // The plural heading is used only for two or more parsed lines. Zero lines still get
            // the singular heading.
            Text(
                if (found.size > 1) "Похожие дети уже есть в бассейне:" else "Похожий ребёнок уже есть в бассейне:",
                color = Magenta700,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 19.sp,
                modifier = Modifier.padding(top = 6.dp)
            )
            found.forEach { line ->
                Text(line, color = Ink, fontSize = 14.sp, lineHeight = 19.sp, modifier = Modifier.padding(top = 8.dp))
            }
            Text(
                "Если это тот же ребёнок — заявку оставьте отклонённой: нажмите «Отмена».",
                color = Neutral700,
                fontSize = 13.sp,
                lineHeight = 17.sp,
                modifier = Modifier.padding(top = 10.dp)
            )
            Spacer(Modifier.height(14.dp))
            // onApprove is called directly. This dialog offers no "same child" action beyond
            // Cancel.
            PoolButton(
                "Другой ребёнок (тёзка) — одобрить",
                onApprove,
                outlined = true,
                maxLines = 2
            )
            Text(
                "Сервер запомнит, что это разные дети, и больше об этой паре не спросит.",
                color = Neutral700,
                fontSize = 13.sp,
                lineHeight = 17.sp,
                modifier = Modifier.padding(top = 8.dp)
            )
        }
    }
}

/**
 * Новый клиент похож на уже заведённого ребёнка: показать найденных и
 * спросить, заводить ли второго.
 */
@Composable
fun NewClientTwinDialog(
    found: TwinsFound,
    onDifferent: () -> Unit,
    onOpenCard: (String) -> Unit,
    onClose: () -> Unit
) {
    PoolDialog(
        title = "Возможно, этот ребёнок уже есть",
        onClose = onClose,
        actions = { PoolButton("Отмена", onClose, PoolButtonVariant.Secondary) }
    ) {
        Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState())) {
            // With no structured twins, the dialog falls back to the server message, shown as
            // empty text when it is null.
            if (found.twins.isEmpty()) {
                Text(
                    found.message ?: "",
                    color = Ink,
                    fontSize = 14.sp,
                    lineHeight = 19.sp
                )
            } else {
                // Тем же форматом, что подтверждение в заявке.
                Text(
                    twinsTitle(found.twins) + ":",
                    color = Magenta700,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 19.sp
                )
                // Each twin always gets an open-card button here, because onOpenCard is required
                // for this dialog.
                found.twins.forEach { twin ->
                    Text(twinLine(twin), color = Ink, fontSize = 14.sp, lineHeight = 19.sp, modifier = Modifier.padding(top = 10.dp))
                    PoolButton(
                        "Открыть карточку",
                        { onOpenCard(twin.athleteId) },
                        PoolButtonVariant.Ghost,
                        hero = true,
                        modifier = Modifier.offset(x = (-6).dp)
                    )
                }
            }
            Text(
                "Если это тот же ребёнок — второго не заводите: нажмите «Отмена».",
                color = Neutral700,
                fontSize = 13.sp,
                lineHeight = 17.sp,
                modifier = Modifier.padding(top = 10.dp)
            )
            Spacer(Modifier.height(14.dp))
            // onDifferent is called directly, and Cancel is the only way to avoid creating a
            // second child.
            PoolButton(
                "Другой ребёнок — завести",
                onDifferent,
                outlined = true,
                maxLines = 2
            )
        }
    }
}

/** Список возможных дублей: пары похожих детей с кнопкой «Это разные дети». */
@Composable
fun TwinPairsScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    PoolBackHandler(onBack = onBack)
    // The Unit key runs the load once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadTwinPairs() }

    val pairs = state.twinPairs
    // The pull indicator spins only while reloading a list that already exists. The first load
    // shows the skeleton row instead, so the two never show together.
    PoolRefreshBox(
        refreshing = state.twinPairsLoading && pairs != null,
        onRefresh = { viewModel.loadTwinPairs() }
    ) {
        LazyColumn(Modifier.fillMaxWidth()) {
            item {
                Column(Modifier.padding(horizontal = poolScreenPadding)) {
                    ScreenHeader(
                        title = "Возможные дубли",
                        subtitle = pairs?.let { "пар: ${it.size}" },
                        onBack = onBack
                    )
                    Text(
                        "Дети с одинаковыми фамилией и именем и той же датой рождения — " +
                            "или тем же годом, если даты нет. Тёзки бывают: решает тот, " +
                            "кто знает семьи.",
                        color = Neutral700,
                        fontSize = 14.sp,
                        lineHeight = 19.sp,
                        modifier = Modifier.padding(bottom = 6.dp)
                    )
                }
            }
            when {
                // Branch order matters. A null list while loading shows the skeleton, and a null
                // list when loading has finished is shown as a failed load with retry.
                pairs == null && state.twinPairsLoading -> {
                    item {
                        PoolSkeletonRow()
                    }
                }
                pairs == null -> {
                    item {
                        ErrorState(
                            "Список не загрузился",
                            "Сервер не ответил. Проверьте связь и повторите.",
                            onRetry = { viewModel.loadTwinPairs() }
                        )
                    }
                }
                // After the two null branches, pairs is smart-cast to non-null here and in the
                // else branch.
                pairs.isEmpty() -> {
                    item { EmptyState("Возможных дублей нет") }
                }
                else -> items(pairs, key = { it.key }) { pair ->
                    TwinPairRow(
                        pair,
                        onOpenCard = { viewModel.openCard(it) },
                        onDifferent = { viewModel.markTwinsDifferent(pair) }
                    )
                }
            }
            // Bottom padding after the list in every state, including error and empty.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

/**
 * Draws one pair in a block. Its heading and colour depend on pair.strong: Magenta700 for "Похоже"
 * and Cyan700 for "Возможно". Both children are listed with open-card buttons, and "Это разные
 * дети" calls onDifferent for the whole pair.
 */
@Composable
private fun TwinPairRow(pair: TwinPair, onOpenCard: (String) -> Unit, onDifferent: () -> Unit) {
    Column(Modifier.fillMaxWidth().poolBlock()) {
        Text(
            if (pair.strong) "Похоже, это один ребёнок" else "Возможно, это один ребёнок",
            color = if (pair.strong) Magenta700 else Cyan700,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 17.sp
        )
        // Both children share one callback, and each button passes its own athleteId.
        TwinChild(pair.a, onOpenCard)
        TwinChild(pair.b, onOpenCard)
        Spacer(Modifier.height(4.dp))
        PoolButton(
            "Это разные дети",
            onDifferent,
            PoolButtonVariant.Secondary,
            hero = true
        )
    }
}

/**
 * Draws one child of a pair as a name with its number, a birth-and-location line, an optional
 * parent line, and an open-card button.
 */
@Composable
private fun TwinChild(twin: TwinCandidate, onOpenCard: (String) -> Unit) {
    Column(Modifier.padding(top = 8.dp)) {
        // Имя с номером ребёнка.
        KidNameText(
            name = twin.name.ifBlank { "Без имени" },
            no = twin.accountNo,
            fontSize = 15.sp,
            lineHeight = 20.sp,
            fontWeight = FontWeight.SemiBold,
            color = Ink
        )
        // twinWhere is never null, so this line always has at least the location.
        Text(
            listOfNotNull(twinBorn(twin), twinWhere(twin)).joinToString(" · "),
            color = Neutral700,
            fontSize = 13.sp,
            lineHeight = 17.sp
        )
        // Unlike twinLine, the parent name and "та же семья" can both appear. Blank or missing
        // parts are dropped before joining.
        val parent = listOfNotNull(
            twin.parentName?.takeIf { it.isNotBlank() },
            twin.parentPhone?.takeIf { it.isNotBlank() }?.let(::formatPhone),
            if (twin.sameFamily) "та же семья" else null
        ).joinToString(" · ")
        // When there is no name, no phone and no same-family flag, the joined text is empty and
        // the line is left out.
        if (parent.isNotBlank()) {
            Text(parent, color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
        }
        PoolButton(
            "Открыть карточку",
            { onOpenCard(twin.athleteId) },
            PoolButtonVariant.Ghost,
            hero = true,
            modifier = Modifier.offset(x = (-6).dp)
        )
    }
}
