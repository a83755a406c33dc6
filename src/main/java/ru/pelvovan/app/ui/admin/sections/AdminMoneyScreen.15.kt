package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.cyan100
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.data.remote.MoneyRow
import ru.pelvovan.app.ui.admin.KidNameText
import ru.pelvovan.app.ui.admin.kidNoAsked

/** Содержимое диалога выбора ребёнка: поле поиска, список найденных и
 * предупреждение об однофамильцах для выбранного. */
@Composable
private fun ColumnScope.ChildPickerDialogContent(
    note: String,
    namesakes: List<MoneyRow>,
    query: MutableState<String>,
    found: List<MoneyRow>,
    chosen: MutableState<MoneyRow?>,
    guessId: String?,
) {
    Text(note, color = neutral700, fontSize = 14.sp, lineHeight = 19.sp)
    Spacer(Modifier.height(12.dp))
    PoolField(
        query.value,
        { query.value = it },
        placeholder = "фамилия или № ребёнка",
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(8.dp))
    // Capped at 260dp and scrolled, so a long result list cannot push the namesake warning out of
    // view.
    Column(Modifier.heightIn(max = 260.dp).verticalScroll(rememberScrollState())) {
        if (found.isEmpty()) {
            Text(
                if (kidNoAsked(query.value) != null) "Ребёнка с этим номером в оплатах нет"
                else "По этой фамилии никого нет",
                modifier = Modifier.padding(vertical = 10.dp),
                color = neutral700,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
        found.forEach { row ->
            val on = row.athleteId == chosen.value?.athleteId
            Column(
                Modifier
                    .fillMaxWidth()
                    .clickable { chosen.value = row }
                    .background(if (on) cyan100 else Color.Transparent)
                    .padding(horizontal = 8.dp, vertical = 9.dp)
            ) {
                KidNameText(
                    row.fullName,
                    row.accountNo,
                    fontSize = 15.sp,
                    lineHeight = 20.sp,
                    fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                    color = ink,
                )
                Text(
                    listOfNotNull(
                        row.groupName ?: "без группы",
                        "похоже".takeIf { row.athleteId == guessId },
                    ).joinToString(" · "),
                    color = neutral700,
                    fontSize = 12.5.sp,
                    lineHeight = 16.sp,
                )
            }
        }
    }
    // Read once into a local so the null check smart-casts for the code below.
    val picked = chosen.value
    // The warning appears only with a selection and at least two namesakes. If the picked row is
    // not among them, every namesake is listed as "other".
    if (picked != null && namesakes.size > 1) {
        val others = namesakes.filter { it.athleteId != picked.athleteId }
        // Числительное словом для 2–4 однофамильцев, иначе цифрой
        val count = listOf("", "", "двое", "трое", "четверо").getOrNull(namesakes.size)
            ?.takeIf { it.isNotEmpty() } ?: namesakes.size.toString()
        // Null label or group is skipped. With both null the description is empty.
        val about = { r: MoneyRow -> listOfNotNull(r.label, r.groupName).joinToString(" · ") }
        Text(
            "«${picked.athleteName.trim()}» в ведомости $count. Выбран: ${about(picked)}. " +
                "${if (others.size > 1) "Другие" else "Другой"}: ${others.joinToString("; ") { about(it) }}. " +
                "Сверьте отчество и номер с назначением платежа.",
            modifier = Modifier.padding(top = 10.dp),
            color = magenta700,
            fontSize = 13.5.sp,
            lineHeight = 18.sp,
        )
    }
}
