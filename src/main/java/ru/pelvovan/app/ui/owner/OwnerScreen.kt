/*
 * Renders the owner's staff screens and the Russian text they show: a card for editing one staff
 * member, a row for the staff list, and helpers that build role titles, staff summaries and
 * month-based revenue deltas. The card reads the member from OwnerViewModel state and keeps its
 * own editable copy of the name, phone, schedule mark and dialog flags. The Save button sends the
 * edited fields through editStaff in one call. Grant buttons call the view model at once, while
 * revokes and removal first set a flag that opens a confirmation dialog. The month helpers all
 * read the current date through today().
 */
package ru.pelvovan.app.ui.owner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import ru.pelvovan.app.core.design.AvatarInitial
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.phoneComplete
import ru.pelvovan.app.core.design.phoneDigits
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.PhoneField
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.CoachLoad
import ru.pelvovan.app.data.remote.OwnerSummary
import ru.pelvovan.app.data.remote.StaffMember

import kotlin.math.roundToInt

/**
 * Editing card for one staff member; `opened` is the member the caller navigated with and only
 * serves as a fallback when the current state no longer lists that id.
 */
@Composable
fun OwnerStaffCardScreen(
    viewModel: OwnerViewModel,
    opened: StaffMember,
    onBack: () -> Unit,
) {
    // Collecting with lifecycle means the card recomposes with fresh staff, coach and busy flags
    // after each view model action, so role changes show up without reopening the card.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Looks the member up again by id so the roles, name and phone shown come from the latest
    // state rather than the snapshot passed in.
    val member = state.staff.find { it.id == opened.id } ?: opened

    // Имя разбито на поля: фамилия, имя, отчество.
    val nameParts = member.name.trim().split(" ").filter { it.isNotBlank() }
    // Keyed on member.id, so these fields reset only when a different person is shown, not when
    // the same person's data refreshes. For example, "Иванов Пётр Сергеевич" fills last name
    // "Иванов", first name "Пётр" and middle name "Сергеевич".
    var lastName by remember(member.id) { mutableStateOf(nameParts.getOrElse(0) { "" }) }
    var firstName by remember(member.id) { mutableStateOf(nameParts.getOrElse(1) { "" }) }
    // Every word after the second ends up in the middle name, so a four-word name keeps its last
    // two words here joined by a space; a one-word name leaves the first name empty and blocks
    // saving.
    var midName by remember(member.id) { mutableStateOf(nameParts.drop(2).joinToString(" ")) }
    var phone by remember(member.id) { mutableStateOf(phoneDigits(member.phone)) }
    var confirmRemove by remember(member.id) { mutableStateOf(false) }
    // Шифр в расписании — только для тренеров. Пустой шифр = авто (фамилия + имя).
    val coach = state.coaches.find { it.id == member.id }
    // Also keyed on the stored scheduleMark, so after a successful setCoachMark the field picks up
    // the new server value. A null mark starts the field empty.
    var mark by remember(member.id, coach?.scheduleMark) {
        mutableStateOf(coach?.scheduleMark ?: "")
    }
    // Holds the role awaiting confirmation; non-null opens the revoke dialog, and both Cancel and
    // the confirm action reset it to null.
    var roleToRevoke by remember(member.id) { mutableStateOf<String?>(null) }

    // A member with an empty roles list is treated as holding only currentRole, so the title,
    // buttons and counts below always have at least one role to work with.
    val memberRoles = member.roles.ifEmpty { listOf(member.currentRole) }
    // Role buttons stay disabled while either a general load or a role change is in flight, so a
    // second tap cannot send an overlapping grant or revoke.
    val roleBusy = state.loading || state.roleBusy
    // Saving needs both last and first name and a phone that phoneComplete accepts; the middle
    // name may stay blank.
    val canSave = lastName.isNotBlank() && firstName.isNotBlank() && phoneComplete(phone)

    // Карточка персонала = редактирование: имя разбито на поля и телефон-смена логина
    // сохраняются одной кнопкой «Сохранить». Кнопки ролей и «убрать»
    // остались отдельными — они выполняют действие сразу, минуя сохранение.
    if (confirmRemove) {
        // The confirm action closes the dialog, asks the view model to remove the member and
        // leaves the card right away, without waiting for the removal to finish.
        PoolDialog(
            title = "Убрать из персонала?",
            onDismiss = { confirmRemove = false },
            actions = {
                PoolButton(text = "Отмена", onClick = { confirmRemove = false }, variant = PoolButtonVariant.Secondary)
                PoolButton(text = "Убрать", onClick = {
                    confirmRemove = false
                    viewModel.removeStaff(member)
                    onBack()
                }, destructive = true)
            },
            content = {
                Text(
                    text = "${member.name.ifBlank { formatPhone(member.phone) }} (${memberRoles.map { ownerRoleTitle(it) }.distinct().joinToString(", ").lowercase()}): войти он больше не сможет. Отметки посещаемости, платежи и след в журнале останутся — история бассейна не переписывается. Завести его снова можно через «+ Тренер» или «+ Администратор».",
                    color = ink,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                )
            },
        )
    }
    // Отзыв отдельной роли: спрашиваем с учётом оставшихся ролей.
    roleToRevoke?.let { role ->
        val restTitles = memberRoles.filter { it != role }.map { ownerRoleTitle(it) }
            .distinct().joinToString(", ").lowercase()
        // The text names the roles that remain; since revoke buttons only appear when the member
        // has more than one role, that list is not empty for a role chosen on this card.
        PoolDialog(
            title = "Убрать роль ${roleGenitive(role)}?",
            onDismiss = { roleToRevoke = null },
            actions = {
                PoolButton(text = "Отмена", onClick = { roleToRevoke = null }, variant = PoolButtonVariant.Secondary)
                PoolButton(
                    text = "Убрать",
                    onClick = {
                        viewModel.revokeRole(member, role)
                        roleToRevoke = null
                    },
                    destructive = true,
                )
            },
            content = {
                Text(
                    text = "${member.name.ifBlank { formatPhone(member.phone) }}: роль «${ownerRoleTitle(role).lowercase()}» снимется, останется $restTitles. Выдать роль снова можно здесь же.",
                    color = ink,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                )
            },
        )
    }

    // The whole card scrolls, so the name fields, mark section and role buttons stay reachable on
    // short screens.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Column(Modifier.padding(horizontal = poolScreenPadding)) {
            ScreenHeader(
                title = member.name.ifBlank { formatPhone(member.phone) },
                sub = memberRoles.map { ownerRoleTitle(it) }.distinct().joinToString(", "),
                onBack = onBack,
            )
            Spacer(Modifier.height(4.dp))
            PoolField(value = lastName, onValueChange = { lastName = it }, label = "Фамилия", modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(14.dp))
            PoolField(value = firstName, onValueChange = { firstName = it }, label = "Имя", modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(14.dp))
            PoolField(value = midName, onValueChange = { midName = it }, label = "Отчество", modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(14.dp))
            // The phone is held as the digits returned by phoneDigits and checked with
            // phoneComplete before Save is enabled.
            PhoneField(
                value = phone,
                onValueChange = { phone = it },
                modifier = Modifier.fillMaxWidth(),
                supportingText = "Смена номера — смена логина: войти придётся заново",
            )
            Spacer(Modifier.height(18.dp))
            // Passes the four edited fields plus the phone in one editStaff call and returns at
            // once.
            PoolButton(
                text = "Сохранить",
                onClick = {
                    viewModel.editStaff(member.id, lastName, firstName, midName, phone)
                    onBack()
                },
                enabled = canSave && !state.loading,
                fullWidth = true,
            )
            // Шифр в расписании — только для тренеров. Пустой = авто из фамилии и имени.
            if (coach != null) {
                SectionKicker("Шифр в расписании")
                // Input is cut to its first 6 characters on every change. The placeholder shows
                // coach.mark, the mark currently shown for the coach, so an empty field still
                // shows what will be used.
                PoolField(
                    value = mark,
                    onValueChange = { mark = it.take(6) },
                    label = "Шифр, например «КТ» или «Ваул»",
                    placeholder = coach.mark,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The hint depends on whether a custom mark is stored: with none it quotes the
                // current mark, or a dash when that too is null.
                Text(
                    text = when {
                        coach.scheduleMark == null ->
                            "Сейчас «${coach.mark ?: "—"}» — считается сам по фамилии и имени. Оставьте пустым, чтобы так и было."
                        else -> "Оставьте пустым — шифр посчитается сам по фамилии и имени."
                    },
                    color = neutral700,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    modifier = Modifier.padding(top = 4.dp, bottom = 10.dp),
                )
                // Enabled only when the trimmed input differs from the stored mark, a null stored
                // mark counting as empty. Typing "КТ " over a stored "КТ" therefore keeps the
                // button disabled.
                PoolButton(
                    text = "Сохранить шифр",
                    variant = PoolButtonVariant.Secondary,
                    onClick = { viewModel.setCoachMark(member, mark) },
                    enabled = !mark.trim().equals(coach.scheduleMark ?: "") && !state.loading,
                )
            }
            // Выдача и отзыв ролей — кнопками, действие выполняется сразу.
            SectionKicker("Роли")
            Text(
                text = memberRoles.map { ownerRoleTitle(it) }.distinct().joinToString(", "),
                color = ink,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
            Text(
                text = "Роли выдаёт и забирает владелец. Последнюю роль снять нельзя: без неё человек не сможет войти — для этого его убирают из персонала.",
                color = neutral700,
                fontSize = 13.sp,
                lineHeight = 18.sp,
                modifier = Modifier.padding(top = 4.dp, bottom = 10.dp),
            )
            // FlowRow wraps the grant and revoke buttons onto new lines when they do not fit one
            // row.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The coach grant is offered only to members who are not coaches yet.
                if (!memberRoles.contains("coach")) {
                    PoolButton(
                        text = "Дать роль тренера",
                        variant = PoolButtonVariant.Secondary,
                        onClick = { viewModel.grantRole(member, "coach") },
                        enabled = !roleBusy,
                        autoWidth = true,
                    )
                }
                // An owner is never offered the admin role, and neither is someone who already has
                // it.
                if (!memberRoles.contains("admin") && !memberRoles.contains("owner")) {
                    PoolButton(
                        text = "Дать роль администратора",
                        variant = PoolButtonVariant.Secondary,
                        onClick = { viewModel.grantRole(member, "admin") },
                        enabled = !roleBusy,
                        autoWidth = true,
                    )
                }
                // Дополнительные роли, которых у сотрудника ещё нет.
                GRANTABLE_EXTRA_ROLES.filterNot { memberRoles.contains(it) }.forEach { role ->
                    PoolButton(
                        text = "Дать роль ${roleGenitive(role)}",
                        variant = PoolButtonVariant.Secondary,
                        onClick = { viewModel.grantRole(member, role) },
                        enabled = !roleBusy,
                        autoWidth = true,
                    )
                }
                // Снять можно только роль, которая есть, и только если не последнюю.
                // Владельца здесь с роли не снимают.
                if (memberRoles.size > 1) {
                    // Owner is not in REVOCABLE_ROLES, so it never gets a revoke button. For roles
                    // [coach, admin] both buttons appear; for [coach] alone the size check hides
                    // them all. A tap only opens the confirmation dialog.
                    memberRoles.filter { it in REVOCABLE_ROLES }.forEach { role ->
                        PoolButton(
                            text = "Убрать роль ${roleGenitive(role)}",
                            variant = PoolButtonVariant.Ghost,
                            destructive = true,
                            onClick = { roleToRevoke = role },
                            enabled = !roleBusy,
                            autoWidth = true,
                        )
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
            // This button has no enabled condition and only raises the confirmation flag.
            PoolButton(
                text = "Убрать из персонала",
                variant = PoolButtonVariant.Ghost,
                destructive = true,
                onClick = { confirmRemove = true },
            )
        }
        Spacer(Modifier.height(28.dp))
    }
}

/** Строка персонала (список). Тренер — с реальной нагрузкой; админ — своей ролью. */
@Composable
fun OwnerStaffRow(member: StaffMember, load: CoachLoad?, onClick: () -> Unit) {
    // poolBlock receives the click handler, so the whole row acts as the tap target that opens the
    // card.
    Row(
        Modifier
            .fillMaxWidth()
            .poolBlock(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A blank name gives the avatar "?" to draw from.
        AvatarInitial(member.name.ifBlank { "?" })
        Spacer(Modifier.width(14.dp))
        // weight(1f) lets the name and meta column take all width left after the avatar and
        // spacer.
        Column(Modifier.weight(1f)) {
            Text(member.name.ifBlank { formatPhone(member.phone) }, style = MaterialTheme.typography.titleSmall)
            Text(staffMeta(member, load), color = neutral700, fontSize = 13.sp, lineHeight = 18.sp)
        }
    }
}

/**
 * Any role key not listed, including unknown ones, maps to "Клиент"; callers apply distinct()
 * after mapping, so several such keys produce the title once.
 */
fun ownerRoleTitle(role: String): String =
    when (role) {
        "coach" -> "Тренер"
        "admin" -> "Администратор"
        "accountant" -> "Бухгалтерия"
        "support" -> "Техподдержка"
        "editor" -> "Редактор блога"
        "owner" -> "Владелец"
        else -> "Клиент"
    }

/** Чьей именно роли касается вопрос, в родительном падеже для диалогов. */
private fun roleGenitive(role: String): String =
    when (role) {
        "coach" -> "тренера"
        "admin" -> "администратора"
        "accountant" -> "бухгалтерии"
        "support" -> "техподдержки"
        "editor" -> "редактора блога"
        "owner" -> "владельца"
        else -> "клиента"
    }

/** Роли, которые владелец вправе выдать постоянному сотруднику дополнительно. */
private val GRANTABLE_EXTRA_ROLES = listOf("support", "accountant", "editor")

/** Роли, которые владелец вправе снять. */
private val REVOCABLE_ROLES = setOf("admin", "accountant", "coach", "support", "editor")

/** Строка под ФИО в списке персонала: перечень ролей + рабочая цифра (если есть). */
fun staffMeta(member: StaffMember, load: CoachLoad?): String {
    // Uses the same fallback to currentRole as the card, so the list row and the card always agree
    // on a member's roles.
    val roles = member.roles.ifEmpty { listOf(member.currentRole) }
    val rolesLabel = roles.map { ownerRoleTitle(it) }.distinct().joinToString(", ")
    // Branches are checked in order, and the first match wins.
    val suffix = when {
        // A load counts only when it has at least one group; a coach with zero groups falls
        // through to the next branch even when a load object exists.
        load != null && load.groups > 0 ->
            "${plural(load.groups, "группа", "группы", "групп")} · " +
                "${plural(load.athletes, "человек", "человека", "человек")} · " +
                "${plural(load.monthLessons, "тренировка", "тренировки", "тренировок")} за месяц"
        // Example: roles [coach, admin] with no load yields "Тренер, Администратор · групп пока
        // нет".
        roles.contains("coach") -> "групп пока нет"
        // An owner without the admin role still gets "администратор" as a suffix, giving "Владелец
        // · администратор".
        roles.contains("owner") && !roles.contains("admin") -> "администратор"
        else -> null
    }
    // listOfNotNull drops a null suffix, so a member with no matching branch shows just the role
    // titles without a trailing separator.
    return listOfNotNull(rolesLabel, suffix).joinToString(" · ")
}

/**
 * Builds the staff headcount from the summary's coach and admin counts, each run through plural
 * and joined with " · ".
 */
fun staffCountText(s: OwnerSummary): String =
    "${plural(s.people.coaches, "тренер", "тренера", "тренеров")} · " +
        "${plural(s.people.admins, "администратор", "администратора", "администраторов")}"

/** Дательный падеж месяца — для фраз «к …». */
private val MONTHS_DATIVE = listOf(
    "", "январю", "февралю", "марту", "апрелю", "маю", "июню",
    "июлю", "августу", "сентябрю", "октябрю", "ноябрю", "декабрю",
)

/** Именительный падеж месяца. */
private val MONTHS_NOMINATIVE = listOf(
    "", "январь", "февраль", "март", "апрель", "май", "июнь",
    "июль", "август", "сентябрь", "октябрь", "ноябрь", "декабрь",
)

/**
 * Reads characters 5 and 6 of today() as the month, as in a yyyy-MM-dd string; the result is
 * clamped to 1..12, and unparsable text gives 1. Index 0 of both month lists is never used, so the
 * month number indexes them directly.
 */
private fun monthNumberNow(): Int =
    today().substring(5, 7).toIntOrNull()?.coerceIn(1, 12) ?: 1

/** Название текущего месяца, из сегодняшней даты. */
fun monthNow(): String = MONTHS_NOMINATIVE[monthNumberNow()]

/** Текущий год строкой. */
fun yearNow(): String = today().take(4)

/** Дельта выручки к прошлому месяцу. */
fun deltaText(revenue: String, prev: String): String {
    // Unparsable revenue or previous revenue counts as 0.0.
    val now = revenue.toDoubleOrNull() ?: 0.0
    val was = prev.toDoubleOrNull() ?: 0.0
    // January wraps to December, so in month 1 this picks index 12, "декабрю".
    val prevName = MONTHS_DATIVE[
        if (monthNumberNow() == 1) 12 else monthNumberNow() - 1,
    ]
    // A zero or negative previous value returns this fixed phrase before any division, so the
    // percentage never divides by zero.
    if (was <= 0.0) return "месяцем ранее выручки не было"
    // Example: revenue "1200" and previous "1000" give (1200 - 1000) / 1000 * 100 = 20, rounded to
    // the nearest whole percent.
    val pct = ((now - was) / was * 100).roundToInt()
    // Only positive changes get an explicit plus; a negative percentage already carries its minus,
    // and 0 prints as "0%".
    val sign = if (pct > 0) "+" else ""
    return "$sign$pct% к $prevName"
}
