/*
 * Shared pieces for the pool settings pages: per-block save buttons, upload routing, number
 * formatting for input fields and list reordering. SaveSpot records which block's button was
 * pressed last. BlockSaveButton and BlockSaveError combine that with the shared saving flag and
 * error in PoolSettingsState, so only the pressed button shows progress or a failure. Each form
 * gets a random key from rememberUploadForm. TakeUploads passes an upload only to the form whose
 * key begins its slot, then reports it as taken to the view model. numText, numIn and
 * parseWaterText convert between field text with a comma and numbers.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.random.Random
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatTime
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.data.remote.PoolUpdated
import ru.pelvovan.app.rememberFilePicker

/** Какая кнопка сохранения нажата последней: имя блока, null — нижняя кнопка страницы. */
@Stable
class SaveSpot {
    /**
     * Starts at a sentinel, not null, so at(null) for the bottom button is false until something
     * is pressed. Being snapshot state, a press recomposes every button that reads it.
     */
    private var pressed by mutableStateOf<String?>(NONE)
    fun press(block: String?) { pressed = block }
    fun at(block: String?): Boolean = pressed == block

    /**
     * The sentinel only has to differ from null and from the block names in use.
     */
    private companion object { const val NONE = "\u0000" }
}

/**
 * Plain remember, not saveable: after the screen is recreated no button counts as pressed until
 * one is pressed again.
 */
@Composable
fun rememberSaveSpot(): SaveSpot = remember { SaveSpot() }

/** Черновик формы, переживающий пересоздание; сбрасывается, когда меняется [key]. */
@Composable
fun <T> rememberDraft(save: KSerializer<T>, key: Any? = null, init: () -> T): MutableState<T> =
    rememberSaveable(key, saver = Saver<MutableState<T>, String>(
        save = { Json.encodeToString(save, it.value) },
        restore = { mutableStateOf(Json.decodeFromString(save, it)) },
    )) { mutableStateOf(init()) }

/** Ключ формы для загрузок: слоты её файлов начинаются с него. */
@Composable
fun rememberUploadForm(): String = rememberSaveable { "form" + Random.nextLong().toULong() }

/** Забирает загруженный файл своей формы ([form]) и отдаёт его слот и id. */
@Composable
fun TakeUploads(state: PoolSettingsState, vm: PoolSettingsViewModel, form: String, onUpload: (String, String) -> Unit) {
    // Keyed on state.uploaded, so it runs again for each new upload. Every form on screen with
    // TakeUploads sees it, but only one takes it.
    LaunchedEffect(state.uploaded) {
        val u = state.uploaded ?: return@LaunchedEffect
        // The slash stops keys that are prefixes of each other from matching: form "form12" takes
        // "form12/cover" but not "form123/cover".
        if (!u.slot.startsWith("$form/")) return@LaunchedEffect
        onUpload(u.slot, u.id)
        // Called only after onUpload has stored the id, and only by the form that owns the slot.
        vm.uploadTaken(u.request)
    }
}

/** Кнопка сохранения блока: «Сохраняем…» — только у нажатой, ошибка — под ней. */
@Composable
fun BlockSaveButton(
    spot: SaveSpot,
    block: String,
    state: PoolSettingsState,
    enabled: Boolean,
    onSave: () -> Unit,
    modifier: Modifier = Modifier,
    label: String = "Сохранить",
    pendingLabel: String = "Сохраняем…",
    confirms: Boolean = false,
    keepsDraft: Boolean = false,
    waitText: String? = null,
    hint: String? = null,
    hintWhenDisabled: String? = null,
    hintWhenIncomplete: String? = null,
) {
    // Only shown while an upload runs and there is text for it; waitText takes priority over
    // hintWhenDisabled.
    val waiting = state.uploading && (waitText ?: hintWhenDisabled) != null
    PoolButton(
        text = when {
            // saving and error are shared by the whole page, so the pending label is tied to the
            // last pressed block. Other blocks keep their normal label.
            state.saving && spot.at(block) -> pendingLabel
            // The !! relies on waiting being true only when waitText or hintWhenDisabled is
            // non-null.
            waiting -> waitText ?: hintWhenDisabled!!
            else -> label
        },
        onClick = { spot.press(block); onSave() },
        enabled = enabled && !state.saving,
        fullWidth = true,
        modifier = modifier,
    )
    (hint ?: hintWhenIncomplete)?.let { SettingsNote(it, Modifier.padding(top = 4.dp)) }
    // A confirming button shows its error in the dialog instead.
    if (!confirms) BlockSaveError(spot, block, state)
}

/** Ошибка сохранения — под той кнопкой, что его начала. */
@Composable
fun BlockSaveError(spot: SaveSpot, block: String, state: PoolSettingsState) {
    // The error appears under the pressed button only, and only once saving has finished. Null or
    // blank text draws nothing.
    if (spot.at(block) && !state.saving) SettingsError(state.error)
}

/**
 * Only padding reaches the Text; it defaults to modifier, so a caller passing both loses modifier.
 */
@Composable
fun SettingsNote(text: String, modifier: Modifier = Modifier, padding: Modifier = modifier) {
    Text(text, modifier = padding, color = neutral700, fontSize = 13.sp, lineHeight = 17.sp)
}

@Composable
fun SettingsError(text: String?) {
    if (text.isNullOrBlank()) return
    Text(text, modifier = Modifier.padding(top = 6.dp), color = magenta700, fontSize = 13.5.sp, lineHeight = 18.sp)
}

/** Стрелки и «Убрать» у строки списка. */
@Composable
fun ListControls(
    index: Int,
    size: Int,
    enabled: Boolean,
    onMove: (Int) -> Unit = {},
    onRemove: () -> Unit = {},
    move: ((Int) -> Unit)? = null,
    remove: (() -> Unit)? = null,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // The up arrow is off at index 0 and the down arrow at the last index, so a single row has
        // both off. The callbacks get -1 or +1. move and remove, when given, take priority over
        // onMove and onRemove.
        PoolButton("↑", { (move ?: onMove)(-1) }, PoolButtonVariant.Ghost, enabled = enabled && index > 0, compact = true)
        PoolButton("↓", { (move ?: onMove)(1) }, PoolButtonVariant.Ghost, enabled = enabled && index < size - 1, compact = true)
        // Pushes «Убрать» to the right edge.
        Spacer(Modifier.weight(1f))
        PoolButton("Убрать", remove ?: onRemove, PoolButtonVariant.Ghost, enabled = enabled, compact = true)
    }
}

/** «обновлено 12.03.2026, 10:15 · Анна» или null, если не сохраняли. */
fun updatedNote(u: PoolUpdated?): String? {
    // Without a timestamp the result is null, even when a name is present.
    val at = u?.at ?: return null
    // A null or blank name drops the « · name» suffix.
    val who = u.byName?.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()
    return "обновлено ${formatDate(at)}, ${formatTime(at)}$who"
}

/** Число для поля: целое — без дробной части, дробь — с запятой; null — пусто. */
fun numText(value: Number?): String = when {
    value == null -> ""
    // A whole number goes through toLong: 3.0 gives "3". Otherwise the decimal point becomes a
    // comma: 28.5 gives "28,5".
    value.toDouble() % 1.0 == 0.0 -> value.toLong().toString()
    else -> value.toString().replace('.', ',')
}

/**
 * The text is parsed first, so "28.50" gives "28,5". Unparseable text gives "".
 */
fun numText(value: String?): String = numText(value?.let(::numIn))

/** Число из поля: запятая или точка, пробелы по краям; иначе null. */
fun numIn(text: String): Double? = text.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() }

/** Температура для отправки: «28,5» → «28.5»; не число — null. */
fun parseWaterText(text: String): String? = numIn(text)?.let { numText(it).replace(',', '.') }

/**
 * Returns a new list. An out-of-range index leaves every element in place.
 */
fun <T> List<T>.replaced(index: Int, item: T): List<T> = mapIndexed { i, x -> if (i == index) item else x }

/** Сдвиг элемента на [delta]; за край списка — без изменений. */
fun <T> MutableList<T>.moveAt(index: Int, delta: Int): MutableList<T> = apply {
    // Both positions must be valid. Otherwise the list is returned as it was. Example: [a,b,c]
    // with index 0 and delta 1 removes a to give [b,c], then inserts it at 1, giving [b,a,c]. The
    // receiver itself is changed.
    if (index in indices && index + delta in indices) add(index + delta, removeAt(index))
}

/**
 * Works on a copy, so the original list stays as it was.
 */
fun <T> List<T>.moved(index: Int, delta: Int): List<T> = toMutableList().moveAt(index, delta)

/**
 * The extension and this function would both compile to a static moved(List, int, int), so this
 * one gets its own JVM name.
 */
@JvmName("movedIn")
fun <T> moved(list: List<T>, index: Int, delta: Int): List<T> = list.moved(index, delta)

/** Ошибки строки расписания: дни, «с», «до». */
data class ScheduleProblems(val days: String?, val from: String?, val to: String?) {
    // true only when days, from and to all have no message.
    val ok: Boolean get() = days == null && from == null && to == null
}

/** Фото профиля: превью, «Загрузить»/«Заменить» и «Убрать». */
@Composable
fun SettingsPhotoBlock(
    photoId: String?,
    state: PoolSettingsState,
    enabled: Boolean,
    note: String,
    onPick: (PickedFile) -> Unit,
    onRemove: () -> Unit,
    uploading: Boolean,
) {
    // A null pick, such as a cancelled picker, does nothing.
    val pick = rememberFilePicker { picked -> if (picked != null) onPick(picked) }
    // The preview has a fixed image/jpeg type. Its thumbnail and failure mark are looked up by
    // photo id in the shared state.
    if (photoId != null) MediaPreview("image/jpeg", state.thumbs[photoId], photoId in state.thumbsFailed, 96.dp)
    // While this photo uploads, «Загружаем…» replaces the note.
    SettingsNote(if (uploading) "Загружаем…" else note, Modifier.padding(vertical = 4.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Disabled while any upload on the page is running (state.uploading), not only this
        // block's own one.
        PoolButton(if (photoId != null) "Заменить фото" else "Загрузить фото", pick, PoolButtonVariant.Secondary, enabled = enabled && !state.uploading)
        if (photoId != null) PoolButton("Убрать фото", onRemove, PoolButtonVariant.Ghost, enabled = enabled)
    }
}
