/*
 * Supplies fixed composable lambdas that a lazy list on the pool information screen uses as items:
 * a contact row, an address block with a map button, two section headings, a load-error note and a
 * closing gap. Each value extends LazyItemScope, so it can only run inside a lazy list item. Only
 * contactItem takes an argument, an index that must fall within CONTACTS or the lookup throws.
 * Colors and horizontal padding come from the shared design values, and the only state kept is
 * remembered click handlers.
 */
package ru.pelvovan.app.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.openUrl
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_phone

/** Элементы списка экрана сведений о бассейне: контакты, адрес, заголовки разделов. */
internal object ComposableSingletonsPoolInfoScreenKt {

    /** Строка контакта из [CONTACTS] с кнопкой звонка. */
    internal val contactItem: @Composable LazyItemScope.(Int) -> Unit = { i ->
        val c = CONTACTS[i]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = poolScreenPadding, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the name and number all width left after the call button, so long
            // text wraps instead of pushing the button off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    c.who,
                    color = ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 20.sp,
                )
                Text(
                    c.phone,
                    color = neutral700,
                    fontSize = 13.5.sp,
                    lineHeight = 18.sp,
                )
            }
            PoolButton(
                "Позвонить",
                onClick = remember(c) { { openUrl("tel:" + c.digits) } },
                variant = PoolButtonVariant.Secondary,
                small = true,
                icon = Res.drawable.ic_phone,
            )
        }
    }

    internal val addressItem: @Composable LazyItemScope.() -> Unit = {
        Column(modifier = Modifier.padding(horizontal = poolScreenPadding)) {
            SectionKicker("Адрес")
            Text(
                "г. Энск, ул. Набережная, 5 — бассейн «Лагуна», офис 209",
                color = ink,
                fontSize = 15.sp,
                lineHeight = 21.sp,
            )
            // Keeps 8dp between the address text and the map button.
            Spacer(Modifier.height(8.dp))
            PoolButton(
                "Открыть на карте",
                onClick = remember {
                    {
                        // Пробелы кодируются вручную для строки поиска карт.
                        openUrl("https://yandex.ru/maps/?text=" + "Энск, ул. Набережная, 5".replace(" ", "%20"))
                    }
                },
                variant = PoolButtonVariant.Ghost,
                small = true,
            )
        }
    }

    internal val groupsHeader: @Composable LazyItemScope.() -> Unit = {
        Column(modifier = Modifier.padding(horizontal = poolScreenPadding)) {
            SectionKicker("Группы")
        }
    }

    internal val coachesHeader: @Composable LazyItemScope.() -> Unit = {
        Column(modifier = Modifier.padding(horizontal = poolScreenPadding)) {
            SectionKicker("Тренеры")
        }
    }

    /**
     * The note offers no retry action.
     */
    internal val loadErrorItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Группы и тренеры не загрузились — проверьте связь.",
            modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 12.dp),
            color = neutral700,
            fontSize = 13.sp,
        )
    }

    /**
     * Leaves 24dp of space after the last item.
     */
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }
}
