package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolConsentCheck
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.data.remote.CoachPersonal
import ru.pelvovan.app.data.remote.CoachPersonalRequest
import ru.pelvovan.app.data.remote.CoachProfileData
import ru.pelvovan.app.data.remote.PoolCoachRow
import ru.pelvovan.app.data.remote.filledEducation

// Who enabled personal trainings and when; null when disabled or when nobody is known.
private fun personalWhoText(p: CoachPersonal): String? {
    if (!p.enabled) return null
    val date = p.enabledAt?.let { " ${formatDate(it)}" } ?: ""
    return when {
        // Self-marking wins over a name, even if both are set.
        p.enabledBySelf -> "отметил сам тренер$date"
        p.enabledByName != null -> "отметил(а) ${p.enabledByName}$date"
        else -> null
    }
}

@Composable
private fun CoachPersonalBlock(
    row: PoolCoachRow,
    state: PoolSettingsState,
    vm: PoolSettingsViewModel,
) {
    val p = row.personal
    // Keyed on coach and saved link, so the draft resets when switching coach or after a save
    // changes the link, and survives rotation.
    var url by rememberSaveable(row.userId, p.url) { mutableStateOf(p.url ?: "") }

    SectionKicker("Персональные тренировки")
    PoolConsentCheck(
        checked = p.enabled,
        title = "Ведёт персональные тренировки",
        hint = "Под фото тренера на сайте — кнопка «Записаться на персональную " +
            "тренировку», если вставлена ссылка на запись. Действует сразу, без " +
            "согласования.",
        onCheckedChange = { if (!state.saving) vm.saveCoachPersonal(row.userId, CoachPersonalRequest(enabled = it)) },
        error = false,
    )
    if (p.enabled) {
        personalWhoText(p)?.let { who ->
            Text(
                who.replaceFirstChar { it.uppercase() },
                color = neutral700,
                fontSize = 13.sp,
                lineHeight = 17.sp,
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }
        PoolField(
            value = url,
            onValueChange = { url = it.take(2000) },
            label = "Ссылка на запись",
            placeholder = "https://…",
            enabled = !state.saving,
        )
        PoolButton(
            text = "Сохранить ссылку",
            onClick = { vm.saveCoachPersonal(row.userId, CoachPersonalRequest(url = url.trim())) },
            variant = PoolButtonVariant.Secondary,
            enabled = !state.saving && url.trim() != (p.url ?: ""),
            fullWidth = true,
            modifier = Modifier.padding(top = 8.dp),
        )
        Text(
            if (p.url != null) "Кнопка на сайте ведёт по этой ссылке."
            else "Без ссылки на запись кнопки на сайте нет.",
            color = if (p.url != null) neutral700 else magenta700,
            fontSize = 13.sp,
            lineHeight = 17.sp,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}

private fun CoachProfileData.cleaned(): CoachProfileData = copy(
    fullName = fullName.trim(),
    birthDate = birthDate?.takeIf { it.isNotBlank() },
    title = title.trim(),
    motto = motto.trim(),
    education = education.filledEducation(),
)
