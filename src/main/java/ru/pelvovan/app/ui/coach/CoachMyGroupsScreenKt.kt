package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.CertChip
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.AbsenceFlag
import ru.pelvovan.app.data.remote.GroupMember
import ru.pelvovan.app.openUrl
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_chat_circle
import ru.pelvovan.app.resources.ic_megaphone
import ru.pelvovan.app.resources.ic_phone
import ru.pelvovan.app.ui.common.BirthdayMark

// Строка участника группы: номер, имя, год рождения, справка и оплата, напоминание,
// контакты и кнопки действий.

@Composable
internal fun MemberRow(
    number: Int,
    member: GroupMember,
    onPhone: (() -> Unit)? = null,
    onReset: (() -> Unit)? = null,
    onMove: (() -> Unit)? = null,
    onWrite: (() -> Unit)? = null,
    /** Отметка «не будет» на сегодня; null — отметки нет. */
    absence: AbsenceFlag? = null,
    /** Поставить/отменить «не будет» на сегодня. Null — кнопку не показывать. */
    onAbsence: (() -> Unit)? = null,
    /** Месяц оплаты для тега оплаты.
     *  Null — не показывать кнопку напоминания. */
    payMonth: String? = null,
    /** Идёт ли отправка напоминания по этому ученику; пока идёт, кнопка неактивна. */
    reminding: Boolean = false,
    /** Напоминали ли уже сегодня по данному виду («payment» / «cert»). */
    remindedToday: (String) -> Boolean = { false },
    onRemind: () -> Unit = {},
) {
    Row(verticalAlignment = Alignment.Top) {
        // Fixed width keeps names aligned across rows with one- and two-digit numbers.
        Text(
            "$number.", Modifier.width(26.dp), color = neutral700,
            fontSize = 13.sp, lineHeight = 18.sp,
        )
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight lets a long name wrap and keeps the birthday mark at the right edge.
                Text(
                    member.fullName, Modifier.weight(1f), color = ink,
                    fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp,
                )
                // A null birthday counts as no birthday.
                if (member.birthday == true) BirthdayMark()
            }
            member.birthYear?.let {
                Text("$it г. р.", color = neutral700, fontSize = 13.sp, lineHeight = 17.sp)
            }
            Spacer(Modifier.height(6.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // today() is read again on every recomposition.
                CertChip(member.certValidTo, today = today(), required = member.certRequired, cleared = member.cleared, healthStatus = member.healthStatus)
                PayTag(member.payStatus, payMonth)
            }
            // Отметка «не будет сегодня»; тап по ней вызывает onAbsence.
            absence?.let { AbsenceMark(it, onAbsence, Modifier.padding(top = 6.dp)) }
            // Напомнить родителю — и по оплате, и по медсправке. Показываем, только когда есть
            // за что напомнить (долг/справка) и задан payMonth.
            val needPay = member.payStatus == "unpaid"
            // Only a status of exactly "unpaid" counts as a payment debt; any other status, null
            // included, does not.
            val needCert = certToRemind(member.certValidTo, member.certRequired, member.cleared, member.healthStatus)
            // payMonth gates the button even when a debt or certificate issue exists.
            if (payMonth != null && (needPay || needCert)) {
                // Disabled while a send is in progress, so repeated taps do not start a second
                // reminder.
                PoolButton(
                    "Напомнить родителю",
                    onRemind,
                    PoolButtonVariant.Ghost,
                    enabled = !reminding,
                    compact = true,
                    leadingIcon = Res.drawable.ic_megaphone,
                    modifier = Modifier.padding(top = 2.dp),
                )
                // О чём уже напоминали сегодня — под кнопкой; если ни о чём, строки нет.
                val reminded = listOfNotNull(
                    if (needPay && remindedToday("payment")) "об оплате" else null,
                    if (needCert && remindedToday("cert")) "о справке" else null,
                )
                // A kind is listed only while it still needs a reminder, so a settled debt hides
                // its earlier mark; with both kinds the line reads "Сегодня напомнили об оплате и
                // о справке".
                if (reminded.isNotEmpty()) {
                    Text(
                        "Сегодня напомнили ${reminded.joinToString(" и ")}",
                        color = neutral700,
                        fontSize = 12.5.sp,
                        lineHeight = 16.sp,
                    )
                }
            }
            // только заполненные поля; если обоих нет — строки нет
            val contact = listOfNotNull(
                member.contactName?.takeIf { it.isNotBlank() },
                member.contactPhone?.takeIf { it.isNotBlank() }?.let(::formatPhone),
            ).joinToString(" · ")
            // The spacer sits inside the check, so a member with no contact gets no extra gap.
            if (contact.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(contact, color = neutral700, fontSize = 13.sp, lineHeight = 17.sp)
            }
            // Same blank check as the contact line, so "Позвонить" appears exactly when a phone is
            // shown above it.
            val phone = member.contactPhone?.takeIf { it.isNotBlank() }
            // Skipped when neither button would appear, so no empty row with top padding is left.
            if (phone != null || onWrite != null) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    modifier = Modifier.padding(top = 2.dp),
                ) {
                    if (phone != null) {
                        PoolButton(
                            "Позвонить",
                            {
                                // в ссылку идут только цифры номера, с ведущим +
                                val digits = phone.filter { it.isDigit() }
                                // Keeping only digits and adding '+' back gives a clean dial link,
                                // e.g. "+7 (912) 345-67-89" → "tel:+79123456789".
                                openUrl("tel:+$digits")
                            },
                            PoolButtonVariant.Ghost,
                            compact = true,
                            leadingIcon = Res.drawable.ic_phone,
                        )
                    }
                    if (onWrite != null) {
                        PoolButton("Написать", onWrite, PoolButtonVariant.Ghost, compact = true, leadingIcon = Res.drawable.ic_chat_circle)
                    }
                }
            }
            // действия с учеником — сбросить пароль, сменить телефон, перевести
            if (onPhone != null || onReset != null || onMove != null || (onAbsence != null && absence == null)) {
                // если отметка «не будет» уже стоит, кнопку здесь не показываем — её снимает тап по отметке выше
                val offerAbsence = if (onAbsence != null && absence == null) onAbsence else null
                // The enclosing check repeats the absence rule, so no empty padded row appears
                // when the only action is an absence already marked.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.padding(top = 4.dp),
                ) {
                    if (onMove != null) PoolButton("Перевести", onMove, PoolButtonVariant.Secondary, compact = true)
                    if (onPhone != null) PoolButton("Сменить номер", onPhone, PoolButtonVariant.Secondary, compact = true)
                    if (onReset != null) PoolButton("Сбросить пароль", onReset, PoolButtonVariant.Secondary, compact = true)
                    if (offerAbsence != null) PoolButton("Не ходит?", offerAbsence, PoolButtonVariant.Ghost, compact = true)
                }
            }
        }
    }
}
