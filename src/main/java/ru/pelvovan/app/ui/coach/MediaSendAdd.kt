/*
 * Adds a picked file to the draft picks or records why it was refused; an oversized photo is
 * shrunk on Dispatchers.Default, rechecked, appended without a thumbnail, then swapped for a copy
 * with one.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.data.remote.mediaIsPhoto
import ru.pelvovan.app.data.remote.mediaSizeRefusal
import ru.pelvovan.app.decodeThumbnail
import ru.pelvovan.app.shrinkImage

/** Кладёт выбранный файл в список черновика либо отклоняет, записав причину в [refusal].
 * Слишком большое фото сперва ужимаем; эскиз фото строим на Dispatchers.Default. */
internal suspend fun addMediaPick(
    picked: PickedFile,
    refusal: MutableState<String?>,
    picks: MutableState<List<MediaPick>>,
) {
    // Only photos that fail the size check are shrunk; videos pass through unchanged and are
    // judged as they are below.
    val file = if (mediaIsPhoto(picked) && mediaSizeRefusal(picked) != null) {
        withContext(Dispatchers.Default) { shrinkImage(picked) }
    } else {
        picked
    }
    val refused = mediaSizeRefusal(file)
    if (refused != null) {
        refusal.value = refused
        return
    }
    refusal.value = null
    val isVideo = !mediaIsPhoto(file)
    var pick = MediaPick(file, isVideo, null)
    picks.value = picks.value + pick
    if (!isVideo) {
        val thumb = withContext(Dispatchers.Default) { decodeThumbnail(file.bytes, 320) }
        // The identity match (!==) swaps only this pick, even if an equal one exists; if it was
        // removed meanwhile, nothing changes.
        picks.value = picks.value.map { item -> if (item !== pick) item else MediaPick(file, false, thumb) }
    }
}
