/*
 * Date widgets that keep dates as ISO strings (YYYY-MM-DD) and let the user change them only
 * through a Material date picker dialog. DateField shows the ISO value as DD.MM.YYYY in a
 * PoolField and opens PoolDatePicker on click. DayStepper moves one day back or forward, shows a
 * weekday label and can open the same dialog. PoolDatePicker converts ISO strings to and from UTC
 * epoch millis so the dialog preselects and returns the same calendar day. Each composable keeps a
 * local `picking` flag that shows the dialog, and the dialog's close callback clears it.
 */
package ru.pelvovan.app.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.toLocalDateTime
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_arrow_left
import ru.pelvovan.app.resources.ic_calendar

/**
 * Дата: поле ДД.ММ.ГГГГ + системный календарь по нажатию. `value`/`onChange` — ISO YYYY-MM-DD.
 */
@Composable
fun DateField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    enabled: Boolean = true,
    hint: String? = null,
) {
    // Никакого текстового ввода: дату выбирают только календарём (целиком кликабелен).
    var picking by remember { mutableStateOf(false) }
    // isoToShown returns "" for any value that does not split into three dash parts with a
    // four-character year, so an empty or malformed value is displayed as empty text.
    val shown = isoToShown(value)
    // Text edits are ignored here; the value changes only through onClick, which opens the picker,
    // and then the picker's onChange.
    PoolField(
        value = shown,
        onValueChange = { },
        label = label,
        placeholder = "выберите дату",
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        hint = hint,
        onClick = { picking = true },
    )
    // The dialog gets the raw ISO value for its initial selection. Confirming or dismissing resets
    // picking, and onChange runs only when a date is actually selected.
    if (picking) PoolDatePicker(value, label, onChange) { picking = false }
}

/** Диалог системного календаря: выбранная дата уходит в `onPick` как ISO, затем диалог закрывается. */
@Composable
private fun PoolDatePicker(value: String, title: String, onPick: (String) -> Unit, onClose: () -> Unit) {
    // isoToMillis yields null for an unparsable value, so the picker opens with nothing
    // preselected. The dialog leaves composition when it closes, so each opening reads the current
    // value again.
    val state = rememberDatePickerState(initialSelectedDateMillis = isoToMillis(value))
    DatePickerDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = { state.selectedDateMillis?.let { onPick(millisToIso(it)) }; onClose() }) { confirmButtonText() }
        },
        dismissButton = { TextButton(onClick = onClose) { cancelButtonText() } },
    ) { DatePicker(state = state, title = { Text(text = title, modifier = Modifier.padding(16.dp)) }) }
}

/**
 * Шаг по дням: «‹» «дата (день недели)» «›». Тап по дате — системный календарь; переход к сегодняшнему
 * дню показывается только когда выбран другой день.
 */
@Composable
public fun DayStepper(
    day: String,
    onDay: (String) -> Unit,
    modifier: Modifier = Modifier,
    onShift: (Int) -> Unit = { onDay(shiftDays(day, it)) },
    hint: String? = null,
) {
    // By default, onShift turns a step into shiftDays(day, step) and passes the result to onDay. A
    // caller can replace it to handle steps differently.
    var picking by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(poolCornerSmall)
    Column(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().height(44.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DayStep(back = true) { onShift(-1) }
            // The middle area takes the remaining width through weight and acts as one click
            // target that opens the calendar.
            Row(
                modifier = Modifier.weight(1f).fillMaxHeight().clip(shape).background(surface)
                    .border(1.dp, divider, shape).clickable(onClickLabel = "Выбрать день в календаре") { picking = true }
                    .padding(start = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(painterResource(Res.drawable.ic_calendar), contentDescription = null, tint = cyan700, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(8.dp))
                Text(
                    dayStepLabel(day),
                    color = ink,
                    fontSize = 16.sp,
                    lineHeight = 21.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // This is a plain string comparison with today(), so day must use the same format
                // for the shortcut to hide. When it is hidden, the Spacer keeps the 10dp right
                // inset.
                if (day != today()) {
                    Box(
                        modifier = Modifier.fillMaxHeight().clickable { onDay(today()) }.padding(horizontal = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) { Text("", color = cyan700, maxLines = 1, style = MaterialTheme.typography.labelMedium) }
                } else Spacer(Modifier.width(10.dp))
            }
            DayStep(back = false) { onShift(1) }
        }
        // The hint is drawn below the row, outside the 44dp height.
        if (hint != null) Text(hint, color = neutral700, fontSize = 13.sp, lineHeight = 17.sp, modifier = Modifier.padding(top = 5.dp))
    }
    // A date picked in the dialog goes straight to onDay and bypasses onShift.
    if (picking) PoolDatePicker(day, "Выберите день", onDay) { picking = false }
}

/** Кнопка шага по дням — ‹ / › (стрелка «вперёд» — отражённая «назад»). */
@Composable
private fun DayStep(back: Boolean, onClick: () -> Unit) {
    // The same shape is used for clip and border, so the click ripple matches the outline.
    val shape = RoundedCornerShape(poolCornerSmall)
    Box(
        modifier = Modifier.size(44.dp).clip(shape).border(1.dp, divider, shape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // There is only a left arrow; the forward button mirrors it horizontally with scale(-1f,
        // 1f).
        Icon(
            painterResource(Res.drawable.ic_arrow_left),
            contentDescription = if (back) "Предыдущий день" else "Следующий день",
            tint = cyan700,
            modifier = Modifier.size(22.dp).then(if (back) Modifier else Modifier.scale(-1f, 1f)),
        )
    }
}

/** Подпись шага по дням: «день недели, дата» без текущего года. */
public fun dayStepLabel(date: String): String {
    // take(10) drops anything after the date, for example "2024-03-05T10:00" becomes "2024-03-05".
    // Input that is not a date comes back truncated but otherwise unchanged.
    val iso = date.take(10)
    if (!isDate(iso)) return iso
    // isoDayNumber runs from 1 for Monday to 7 for Sunday. removeSuffix strips " " plus poolYear()
    // only when dayShort ends with it, so dates in other years keep their year.
    return "${weekdayShort(LocalDate.parse(iso).dayOfWeek.isoDayNumber)}, " + dayShort(iso).removeSuffix(" ${poolYear()}")
}

// ── ISO (YYYY-MM-DD) ↔ отображаемый (ДД.ММ.ГГГГ) ─────────────────────────────────────────────────────────────────
public fun isoToShown(iso: String): String {
    // For example, "2024-03-05" becomes "05.03.2024". The parts are not padded or checked beyond
    // the year's length.
    val p = iso.split(*charArrayOf('-'))
    return if (p.size == 3 && p[0].length == 4) "${p[2]}.${p[1]}.${p[0]}" else ""
}

public fun shownToIso(shown: String): String {
    // Whitespace is trimmed and day and month are zero-padded, for example "5.3.2024" becomes
    // "2024-03-05". Any other number of parts gives "".
    val p = shown.trim().split(*charArrayOf('.'))
    return if (p.size == 3 && p[2].length == 4) "${p[2]}-${p[1].padStart(2, '0')}-${p[0].padStart(2, '0')}"
    else ""
}

/** Миллисекунды ↔ ISO-дата в UTC — чтобы DatePicker показал/вернул ровно ту дату. */
private fun millisToIso(millis: Long): String = Instant.fromEpochMilliseconds(millis).toLocalDateTime(TimeZone.UTC).date.toString()

/**
 * runCatching turns parse failures into null. The start of day in UTC matches how millisToIso
 * reads the value back, for example 2024-03-05 becomes 1709596800000.
 */
private fun isoToMillis(iso: String): Long? = runCatching { LocalDate.parse(iso).atStartOfDayIn(TimeZone.UTC).toEpochMilliseconds() }.getOrNull()

/**
 * Confirm label for PoolDatePicker's "done" button.
 */
@Composable
private fun confirmButtonText() = Text("Готово")

/**
 * Label for the button that closes the dialog without picking.
 */
@Composable
private fun cancelButtonText() = Text("Отмена")
