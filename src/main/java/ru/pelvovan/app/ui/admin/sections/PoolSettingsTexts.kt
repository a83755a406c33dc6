package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.Regex
import kotlin.text.RegexOption
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatTime
import ru.pelvovan.app.data.remote.PoolInfoContent
import ru.pelvovan.app.data.remote.PoolInfoForm
import ru.pelvovan.app.data.remote.PoolWater

/**
 * A blank field is not an error, so optional numbers can be left empty. Any input that numIn
 * accepts (returns non-null) is valid.
 */
private fun numError(s: String) =
    if (s.isBlank() || numIn(s) != null) null else "Числом: например, 25 или 1,2"

/** Потолки длины списков в редакторе. */
private const val MAX_CATEGORIES = 12
private const val MAX_ITEMS = 30
private const val MAX_PHONES = 10
private const val MAX_RULES = 30
private const val MAX_SCHEDULE = 10
private const val MAX_STAGES = 10

private const val WAIT_UPLOAD = "Ждём загрузку файла…"

/** Ссылка на страницу ВКонтакте: схема и www/m необязательны, после домена — непустой путь. */
private val VK_URL = Regex(
    "^(?:https?://)?(?:(?:www|m)\\.)?vk\\.(?:com|ru)/+[^/\\s?#]\\S*$",
    RegexOption.IGNORE_CASE,
)

/** Ссылка на страницу в Одноклассниках: схема и www/m необязательны, после домена — непустой путь. */
private val OK_URL = Regex(
    "^(?:https?://)?(?:(?:www|m)\\.)?ok\\.ru/+[^/\\s?#]\\S*$",
    RegexOption.IGNORE_CASE,
)

private val DAY_LABELS = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")

/** Кнопка «Сохранить» у блока редактора: отмечает [spot] нажатой и вызывает [onClick]. */
@Composable
private fun SaveButton(state: PoolSettingsState, spot: SaveSpot, enabled: Boolean, onClick: () -> Unit) {
    PoolButton(
        text = when {
            // Only the button whose spot matches shows the saving label. Other buttons keep
            // «Сохранить» while they are disabled by the same save.
            state.saving && spot.at(null) -> "Сохраняем…"
            // This is checked after saving, so a pressed button shows the saving text even when an
            // upload is also running.
            state.uploading -> WAIT_UPLOAD
            else -> "Сохранить"
        },
        onClick = {
            spot.press(null)
            onClick()
        },
        fullWidth = true,
        enabled = enabled && !state.saving && !state.uploading,
    )
}

/**
 * Кнопка «Сохранить» редактируемой секции; пока идёт загрузка файла, она неактивна.
 */
@Composable
private fun BlockSave(
    spot: SaveSpot,
    block: String,
    state: PoolSettingsState,
    enabled: Boolean,
    onSave: () -> Unit,
    why: String? = null,
) {
    BlockSaveButton(
        spot = spot,
        block = block,
        state = state,
        enabled = enabled && !state.uploading,
        onSave = onSave,
        modifier = Modifier.padding(top = 12.dp),
        waitText = WAIT_UPLOAD,
        hint = why,
    )
}

@Composable
private fun RowTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 10.dp, bottom = 6.dp),
        color = cyan700,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 19.sp,
    )
}

/** Форма из сохранённого содержимого: числа — текстом, медиа — списком id. */
private fun infoForm(c: PoolInfoContent) = PoolInfoForm(
    address = c.address,
    mapUrl = c.mapUrl,
    phones = c.phones,
    schedule = c.schedule,
    officeSchedule = c.officeSchedule,
    scheduleNote = c.scheduleNote,
    lengthM = numText(c.lengthM),
    lanes = numText(c.lanes),
    freeSwimPerLane = numText(c.freeSwimPerLane),
    depthFromM = numText(c.depthFromM),
    depthToM = numText(c.depthToM),
    about = c.about,
    mediaIds = c.media.map { it.id },
    vkUrl = c.vkUrl,
    okUrl = c.okUrl,
)

/**
 * The input is trimmed before matching, so surrounding spaces pass. For example, "vk.com/pool"
 * matches but "vk.com/" does not, because a path is required.
 */
private fun vkError(s: String) =
    if (s.isNotBlank() && !VK_URL.matches(s.trim())) "Ссылка на страницу на vk.com или vk.ru" else null

private fun okError(s: String) =
    if (s.isNotBlank() && !OK_URL.matches(s.trim())) "Ссылка на страницу на ok.ru" else null

private fun waterNow(w: PoolWater): String {
    val head = "На сайте сейчас ${numText(w.tempC)} °C"
    val at = w.updatedAt
    // With no measurement or no timestamp, only the temperature is shown and no date is formatted.
    if (!w.measured || at == null) return "$head (не измерено)"
    // A blank author is dropped, so the line never ends in a bare " · ".
    val who = w.updatedBy?.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()
    return "$head · обновлено ${formatDate(at)}, ${formatTime(at)}$who"
}
