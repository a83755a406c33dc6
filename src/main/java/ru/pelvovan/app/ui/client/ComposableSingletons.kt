/*
 * Holds fixed pieces of lazy-list content, each a composable lambda with a LazyItemScope receiver,
 * ready to pass to item calls. Because they live in an object, each lambda is built once and
 * reused on every recomposition. None reads state or arguments, so their output never changes.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.SectionKicker

/** Static list item content used by the client documents screen. */
internal object ComposableSingletons {

    /**
     * Uses the same horizontal screen padding as the section headers, plus 6 dp vertically, so the
     * note lines up with them.
     */
    internal val formNoteItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Анкета — часть договора: по ней администратор оформляет допуск и знает, кому звонить.",
            modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 6.dp),
            color = Neutral700,
            fontSize = 13.5.sp,
            lineHeight = 18.sp
        )
    }

    internal val sentCertificatesHeaderItem: @Composable LazyItemScope.() -> Unit = {
        Column(modifier = Modifier.padding(horizontal = PoolScreenPadding)) {
            SectionKicker("Отправленные справки")
        }
    }

    /**
     * At 28 dp it matches bottomSpacerItem, but the two are separate values, so changing one
     * leaves the other as is.
     */
    internal val largeSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(28.dp))
    }

    /**
     * At 10 dp, this gives a tighter gap than the 28 dp spacers.
     */
    internal val smallSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(10.dp))
    }

    /**
     * The kicker and its explanation share one padded Column, so they stay together as one list
     * item.
     */
    internal val contractSectionHeaderItem: @Composable LazyItemScope.() -> Unit = {
        Column(modifier = Modifier.padding(horizontal = PoolScreenPadding)) {
            SectionKicker("Для договора")
            Text(
                text = "Эти поля в анкету не печатаются, но без них бассейн не оформит договор.",
                color = Neutral700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp
            )
        }
    }

    /**
     * Same layout and text style as contractSectionHeaderItem; keep both in step when changing
     * either.
     */
    internal val formSectionHeaderItem: @Composable LazyItemScope.() -> Unit = {
        Column(modifier = Modifier.padding(horizontal = PoolScreenPadding)) {
            SectionKicker("Для анкеты")
            Text(
                text = "Графы бумажного бланка. Необязательные: чего нет — оставьте пустым.",
                color = Neutral700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp
            )
        }
    }

    internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(28.dp))
    }
}
