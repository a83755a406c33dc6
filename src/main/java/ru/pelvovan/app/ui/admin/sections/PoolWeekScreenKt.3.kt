package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.WEEKDAYS
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.weekdayOf
import ru.pelvovan.app.data.remote.PoolWeekItem
import ru.pelvovan.app.data.remote.PoolWeekMovedAway

// Dialog for one week cell: lists the sessions in it and lets the user open each one.
@Composable
fun WeekCellDialog(
    cell: WeekCell,
    onClose: () -> Unit,
    onOpenSession: (sessionId: String, dateIso: String?) -> Unit,
) {
    val day = formatDate(cell.date)
    // The weekday index is clamped to 0..7 before it indexes WEEKDAYS, and the first letter is
    // upper-cased because the name starts the title.
    val wd = WEEKDAYS[weekdayOf(cell.date).coerceIn(0, 7)].replaceFirstChar { it.uppercase() }
    val title = "$wd, $day · ${cell.from}"
    PoolDialog(
        title = title,
        onClose = onClose,
        footer = {
            PoolButton(
                label = "Закрыть",
                onClick = onClose,
                variant = PoolButtonVariant.Secondary,
            )
        },
    ) {
        // Height is capped at 460dp and the column scrolls, so a cell with many sessions scrolls
        // inside the dialog instead of growing it.
        Column(
            modifier = Modifier
                .heightIn(max = 460.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            Text(
                text = "дорожка ${cell.lane}",
                color = neutral700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
            Spacer(Modifier.height(10.dp))
            // An entry may carry an item, a moved-away record, both or neither; with neither, only
            // the spacer is drawn.
            cell.here.forEach { s ->
                s.item?.let { it ->
                    SpotItem(it)
                    // The dialog closes before navigation. take(10) keeps the date part of an ISO
                    // timestamp, e.g. "yyyy-MM-ddTHH:mm" becomes "yyyy-MM-dd".
                    PoolButton(
                        label = "Открыть ведомость",
                        onClick = {
                            onClose()
                            onOpenSession(it.sessionId, it.date.take(10))
                        },
                        variant = PoolButtonVariant.Ghost,
                        full = true,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
                s.away?.let { away ->
                    SpotAway(away)
                    // A null movedToDate is passed on as null.
                    PoolButton(
                        label = "Открыть на новом месте",
                        onClick = {
                            onClose()
                            onOpenSession(away.sessionId, away.movedToDate?.take(10))
                        },
                        variant = PoolButtonVariant.Ghost,
                        full = true,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}
