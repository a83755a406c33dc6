package ru.pelvovan.app.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.magenta100
import ru.pelvovan.app.core.design.magenta300
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.SecondParentMatch

@Composable
fun SecondParentBanner(match: SecondParentMatch, busy: Boolean, onAsk: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    // Order matters: the outer padding comes before clip, so the spacing stays outside the tinted
    // card. Background and border use the same shape, so both follow the rounded corners. The
    // inner padding comes last, insetting the text within the border.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding, vertical = 7.dp).clip(shape)
            .background(magenta100).border(1.dp, magenta300, shape).padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Text(match.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = ink, lineHeight = 21.sp)
        // Without canAsk, the banner shows only the match text, with no button.
        if (match.canAsk) {
            // A null or blank child name falls back to a generic word, so the sentence still reads
            // naturally.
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
            // While busy, the button is disabled and relabelled, so onAsk cannot fire again until
            // the caller clears busy.
            PoolButton(
                text = if (busy) "Отправляю…" else "Попросить доступ",
                enabled = !busy,
                full = true,
                onClick = onAsk,
            )
        }
    }
}
