/*
 * Provides two small building blocks for the search list: a section kicker padded to the screen
 * margins, and a clickable block for one hit.
 */
package ru.pelvovan.app.ui.search

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.SearchHit

/** Подзаголовок раздела списка. */
@Composable
internal fun Kicker(text: String) = SectionKicker(text, Modifier.padding(horizontal = poolScreenPadding))

/** Строка найденного: название, пояснение и телефон. */
@Composable
internal fun HitRow(hit: SearchHit, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().poolBlock(onClick = onClick)) {
        Text(hit.title, color = ink, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
        // A blank subtitle or phone is dropped, and the phone is formatted. What remains is joined
        // with " · ". When neither is present, the grey second line is not drawn.
        val sub = listOfNotNull(hit.subtitle?.takeIf { it.isNotBlank() }, hit.phone?.takeIf { it.isNotBlank() }?.let(::formatPhone))
        if (sub.isNotEmpty()) Text(sub.joinToString(" · "), color = neutral700, fontSize = 13.sp, lineHeight = 18.sp)
    }
}
