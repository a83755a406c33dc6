package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.data.remote.PlanItem

/** Редактирование цен абонемента: за первого ребёнка и за второго и следующих. */
@Composable
private fun PricesBlock(
    plan: PlanItem,
    enabled: Boolean,
    onSave: (first: Int, next: Int) -> Unit,
) {
    // Without family prices the single plan price is used for both fields.
    val defaults = remember(plan) { (plan.familyPrices ?: listOfNotNull(plan.price.toDoubleOrNull())).map { it.toInt() } }
    var first by remember(plan) { mutableStateOf(defaults.firstOrNull()?.toString() ?: "0") }
    // Takes the last family price, so longer lists collapse to two values. With a single price
    // both fields match, and with no parsable price both start at "0".
    var next by remember(plan) { mutableStateOf(defaults.lastOrNull()?.toString() ?: "0") }
    // Null when a field is empty or exceeds Int range (for example "3000000000"), which keeps the
    // save button disabled.
    val parsedFirst = first.toIntOrNull()
    val parsedNext = next.toIntOrNull()

    SectionKicker("Стоимость абонемента")
    Text(
        "${plan.name} · до ${plan.weeklyVisits} тренировок в неделю",
        color = neutral700,
        fontSize = 13.5.sp,
        lineHeight = 18.sp,
    )
    Spacer(Modifier.height(10.dp))
    PoolField(
        value = first,
        onValueChange = { first = it.filter(Char::isDigit) },
        label = "За первого ребёнка",
        modifier = Modifier.fillMaxWidth(),
        keyboardType = KeyboardType.Number,
    )
    Spacer(Modifier.height(10.dp))
    PoolField(
        value = next,
        onValueChange = { next = it.filter(Char::isDigit) },
        label = "За второго и следующих",
        modifier = Modifier.fillMaxWidth(),
        keyboardType = KeyboardType.Number,
        supportingText = "Скидка считается по детям семьи, у которых абонемент действует сейчас.",
    )
    Spacer(Modifier.height(12.dp))
    PoolButton(
        text = "Сохранить цены",
        onClick = { if (parsedFirst != null && parsedNext != null) onSave(parsedFirst, parsedNext) },
        variant = PoolButtonVariant.Secondary,
        enabled = enabled && parsedFirst != null && parsedNext != null,
    )
}
