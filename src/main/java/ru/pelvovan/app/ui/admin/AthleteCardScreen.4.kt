package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta100
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.data.remote.AthleteCard
import ru.pelvovan.app.data.remote.CardGroup
import ru.pelvovan.app.data.remote.PendingRequest
import ru.pelvovan.app.ui.admin.sections.sickMakeupLines

/** Карточка ученика: одним взглядом — контакт, абонемент, справка, анкета. */
@Composable
private fun LazyItemScope.athleteCardItem(
    card: AthleteCard,
    subText: String, subBad: Boolean,
    sold: SoldSubscription?,
    certText: String, certAlarm: Boolean,
    viewModel: AdminViewModel,
    pending: PendingRequest?, group: CardGroup?,
) {
    val athlete = card.athlete

    // Контакт
    val contact = athlete.contactName?.takeIf { it.isNotBlank() } ?: "не указан"
    // A null or blank contact name shows "не указан"; a null phone leaves the second line empty.
    LabeledRow("Родитель", contact,
        value2 = athlete.contactPhone?.let { formatPhone(it) })

    // Семья — «за второго»
    val family = familyNote(card.family)
    if (family != null) {
        LabeledRow("Семья", family,
            value2 = "цена «за второго» — по всем детям семьи")
    }

    LabeledRow("Абонемент", subText,
        valueColor = if (subBad) magenta700 else ink,
        mono = true,
        value2 = sold?.let { "оформлен сегодня · ${money(it.amount)}" })

    LabeledRow("Справка", certText,
        valueColor = if (certAlarm) magenta700 else ink,
        mono = true)

    // Больничные отработки
    card.sickMakeup?.let { sm ->
        val sickLine = sickMakeupLines(sm) ?: return@let
        // The row is skipped when sickMakeupLines returns null. Only free above zero turns it cyan
        // and mono.
        val pendingFree = sm.free > 0
        LabeledRow("Больничные", sickLine.first,
            valueColor = if (pendingFree) cyan700 else ink,
            mono = pendingFree, value2 = sickLine.second)
    }

    // Ученика внесли вручную — анкета может быть заполнена не до конца
    val anketaIncomplete = needsAnketa(athlete.manual, athlete.anketaMissing)
    if (anketaIncomplete) {
        // With no caption, who is empty; otherwise it is " caption." appended after the sentence.
        val who = addedByCaption(athlete.addedBy, genitive = true)
            ?.let { " $it." }.orEmpty()
        LabeledRow("Анкета", "не заполнена",
            modifier = Modifier.background(magenta100),
            valueColor = magenta700, mono = true,
            value2 = "не хватает: ${athlete.anketaMissing.joinToString(", ")}. " +
                "Ребёнка внесли вручную — анкету при записи до конца не заполнили.$who")
    } else if (athlete.manual) {
        // A manual athlete with a complete anketa gets an "Анкета" row only when addedByCaption
        // returns a caption; otherwise no row appears.
        addedByCaption(athlete.addedBy, genitive = true)
            ?.let { LabeledRow("Анкета", "заполнена", value2 = "$it.") }
    }

    // Согласие на фото/видео
    PhotoConsentRow(athlete.photoConsent) { viewModel.setPhotoConsent(card.athlete.id, it) }

    // Ожидающая заявка — видно в карточке, а не только в «Заявках»
    if (pending != null) {
        val where = when {
            // The transfer wording needs both kind "transfer" and a non-null group; a transfer
            // without a group falls back to the plain "в группу" text. Both name pending.group.
            pending.kind == "transfer" && group != null -> "перевод в «${pending.group}»"
            else -> "в группу «${pending.group}»"
        }
        LabeledRow("Заявка", "$where ждёт решения", valueColor = cyan700, mono = true,
            value2 = "одобрить или отклонить — в «Заявках»")
    }

}
