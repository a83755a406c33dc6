package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolScreenPadding

// Row that shows the photo-consent state and the buttons to change it.
@Composable
private fun PhotoConsentRow(allowed: Boolean?, onSet: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding, vertical = 7.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text("Съёмка", color = neutral700, fontSize = 13.sp, lineHeight = 17.sp,
            modifier = Modifier.width(96.dp).padding(top = 2.dp))
        Spacer(Modifier.width(14.dp))
        // Takes all width left after the fixed 96 dp label and 14 dp gap.
        Column(Modifier.weight(1f)) {
            // Null means never asked and shows as Wait, distinct from a refusal (false, Crit).
            Tag(
                text = when (allowed) { true -> "съёмка разрешена"; false -> "отказ от съёмки"; null -> "не спрашивали" },
                status = when (allowed) { true -> RowStatus.Ok; false -> RowStatus.Crit; null -> RowStatus.Wait },
            )
            Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A button is disabled while its value is already current, so onSet never fires
                // unchanged; from null both are enabled, and neither returns the state to null.
                PoolButton(text = "Разрешена", onClick = { onSet(true) }, variant = PoolButtonVariant.Ghost, enabled = allowed != true, grow = true)
                PoolButton(text = "Отказ", onClick = { onSet(false) }, variant = PoolButtonVariant.Ghost, enabled = allowed != false, grow = true)
            }
            Text("Со слов родителя. Тренер увидит эту отметку, когда будет отправлять фото.",
                color = neutral700, fontSize = 12.5.sp, lineHeight = 16.sp,
                modifier = Modifier.padding(top = 4.dp))
        }
    }
}
