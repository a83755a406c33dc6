package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.cyan
import ru.pelvovan.app.core.design.divider
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.paper
import ru.pelvovan.app.core.design.poolCornerSmall

/** Чекбокс согласия на обработку персональных данных с необязательной заметкой. */
@Composable
private fun ConsentRow(checked: Boolean, note: String, onToggle: (Boolean) -> Unit, enabled: Boolean = true) {
    val shape = RoundedCornerShape(poolCornerSmall)
    // The whole row is the tap target and flips the current value. With enabled false, taps are
    // ignored but the look does not change.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clickable(enabled = enabled) { onToggle(!checked) },
        verticalAlignment = Alignment.Top,
    ) {
        // The row aligns to the top, so the 2 dp offset moves the box down toward the first text
        // line.
        Box(
            modifier = Modifier.padding(top = 2.dp).size(18.dp).clip(shape)
                .background(if (checked) cyan else Color.Transparent)
                .border(1.5.dp, if (checked) cyan else divider, shape),
            contentAlignment = Alignment.Center,
        ) {
            if (checked) Text("✓", color = paper, fontSize = 12.sp, lineHeight = 14.sp)
        }
        Spacer(Modifier.width(12.dp))
        // Weight takes the remaining width so long text wraps.
        Column(Modifier.weight(1f)) {
            Text(
                "Согласие на обработку персональных данных получено",
                color = ink, fontSize = 15.sp, lineHeight = 20.sp,
            )
            // The note appears only when the box is checked and the note is not blank. Otherwise
            // the warning line shows, even when checked with an empty note.
            Text(
                if (checked && note.isNotBlank()) "отмечено $note"
                else "без него бассейн не вправе хранить паспорт и адреса",
                color = neutral700, fontSize = 13.sp, lineHeight = 17.sp,
            )
        }
    }
}
