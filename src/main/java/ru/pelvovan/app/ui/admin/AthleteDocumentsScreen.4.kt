package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.PhoneField
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.isoToShown
import ru.pelvovan.app.core.design.phoneDigits
import ru.pelvovan.app.core.design.shownToIso

// Row for a single document field, choosing between read-only text,
// a fixed note, a date input, a phone input, a set of option buttons, or a plain text input.
@Composable
private fun DocFieldRow(
    field: DocField,
    value: String,
    readOnly: Boolean,
    onChange: (String) -> Unit,
) {
    // Read-only wins over a fixed note and every input kind, and onChange is never called.
    if (readOnly) {
        Column {
            Text(
                field.label,
                color = ink.copy(alpha = 0.7f), fontSize = 12.sp, lineHeight = 15.sp,
                modifier = Modifier.padding(bottom = 3.dp),
            )
            Text(value.ifBlank { "—" }, color = ink, fontSize = 16.sp, lineHeight = 21.sp)
        }
        return
    }
    // Поле-константа: без возможности изменения, но со значением и пояснением.
    field.fixedNote?.let { note ->
        Column {
            Text(
                field.label,
                color = ink.copy(alpha = 0.7f), fontSize = 12.sp, lineHeight = 15.sp,
                modifier = Modifier.padding(bottom = 3.dp),
            )
            Text(value.ifBlank { "—" }, color = ink, fontSize = 16.sp, lineHeight = 21.sp)
            Text(note, color = ink.copy(alpha = 0.6f), fontSize = 12.5.sp, lineHeight = 16.sp)
        }
        return
    }
    when {
        // DateField works in ISO form while the stored value keeps the shown form, so the value is
        // converted on the way in and on the way out.
        field.date -> DateField(
            value = shownToIso(value),
            onChange = { onChange(isoToShown(it)) },
            label = field.label,
        )
        field.phone -> {
            // The stored value may already be formatted, so the field is given its digits rather
            // than the shown string.
            val digits = phoneDigits(value)
            // Only a complete 10-digit entry is stored formatted, with "7" prepended: "9161234567"
            // becomes formatPhone("79161234567"). Shorter input is stored as bare digits.
            PhoneField(
                value = digits,
                onChange = { d ->
                    onChange(if (d.length == 10) formatPhone("7$d") else d)
                },
                label = field.label,
            )
        }
        field.options != null -> Column {
            Text(
                field.label,
                color = ink.copy(alpha = 0.7f), fontSize = 12.sp, lineHeight = 15.sp,
                modifier = Modifier.padding(bottom = 5.dp),
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                field.options.forEach { opt ->
                    val on = value == opt
                    // Tapping the selected option stores "", so at most one option is ever chosen
                    // and it can be cleared.
                    PoolButton(
                        label = opt,
                        onClick = { onChange(if (on) "" else opt) },
                        variant = if (on) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                        compact = true,
                    )
                }
            }
        }
        else -> PoolField(
            value = value,
            onValueChange = onChange,
            label = field.label,
            placeholder = field.placeholder.ifBlank { null },
            keyboardType = field.keyboard,
        )
    }
}
