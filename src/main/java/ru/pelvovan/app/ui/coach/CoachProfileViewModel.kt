/*
 * Keeps one immutable snapshot of the coach-profile screen in a StateFlow and changes it only
 * through copy inside update. load fetches the profile, then the photo thumbnail and the calendar.
 * Local edits set dirty flags so that later reloads keep them. submit trims and sends the form,
 * then reloads it. Personal-training settings and the over-busy flag are saved on their own right
 * away, each behind an in-flight flag that ignores repeat calls until the answer arrives.
 */
package ru.pelvovan.app.ui.coach

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.CoachPersonalRequest
import ru.pelvovan.app.data.remote.CoachProfileData
import ru.pelvovan.app.data.remote.filledEducation
import ru.pelvovan.app.data.remote.myCoachCalendar
import ru.pelvovan.app.data.remote.myCoachProfile
import ru.pelvovan.app.data.remote.saveMyCoachPersonal
import ru.pelvovan.app.data.remote.setCoachOverBusy
import ru.pelvovan.app.data.remote.submitCoachProfile
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.decodeThumbnail
import ru.pelvovan.app.shrinkImage

/**
 * Анкета тренера: загрузка черновика и календаря, правка формы, фото,
 * отправка на согласование, персональные тренировки и флаг занятости.
 */
class CoachProfileViewModel(private val api: ApiService) : ViewModel() {

    /**
     * Single source of truth for the UI. Each change goes through update, which swaps in a whole
     * new copy.
     */
    private val _state = MutableStateFlow(CoachProfileState())
    val state: StateFlow<CoachProfileState> = _state.asStateFlow()

    /**
     * Numbers load calls so only the newest response is applied. Two quick loads take 1 and 2;
     * when the first answer arrives, loadRequest is already 2 and that answer is dropped.
     */
    private var loadRequest = 0

    fun load() {
        val req = ++loadRequest
        // Clears an earlier failure. On error, failed is set again only if no profile was ever
        // loaded, so an older profile stays on screen with just a message.
        _state.update { it.copy(loading = true, failed = false) }
        viewModelScope.launch {
            val result = runCatching { api.myCoachProfile() }
            // ответ устарел: уже запущена более новая загрузка
            if (req != loadRequest) return@launch
            // On success the form is replaced by the server draft only when there are no local
            // edits. The link is replaced only when it has not been edited locally.
            result.onSuccess { profile ->
                _state.update {
                    it.copy(
                        loading = false,
                        loaded = profile,
                        // несохранённые правки формы и ссылки не затираем
                        form = if (it.dirty) it.form else profile.draft,
                        personalUrl = if (it.personalUrlDirty) it.personalUrl else profile.personal.url.orEmpty(),
                    )
                }
                // Runs after the state update because loadPhoto reads photoAttachmentId from the
                // fresh form. The calendar comes next. A calendar failure is ignored and the
                // previous calendar stays.
                loadPhoto()
                runCatching { api.myCoachCalendar() }
                    .onSuccess { cal -> _state.update { it.copy(calendar = cal) } }
            }.onFailure { e ->
                _state.update { it.copy(loading = false, failed = it.loaded == null, message = e.userMessage()) }
            }
        }
    }

    /**
     * Applies the caller's transform to the current form atomically. Setting dirty protects these
     * edits from being overwritten by the next load.
     */
    fun edit(change: (CoachProfileData) -> CoachProfileData) {
        _state.update { it.copy(form = change(it.form), dirty = true, error = null) }
    }

    /** Залить фото для анкеты. Годятся только типы из [PHOTO_MIMES]: картинку сначала ужимаем,
     * затем проверяем тип до и после загрузки. */
    fun addPhoto(picked: PickedFile) {
        // Only one upload at a time. The same flag also blocks submit while the attachment id is
        // still unknown.
        if (_state.value.uploading) return
        _state.update { it.copy(uploading = true, error = null) }
        viewModelScope.launch {
            runCatching {
                val file = withContext(Dispatchers.Default) { shrinkImage(picked) }
                // Normalises the type, so "image/PNG; x=y" becomes "image/png" before the check.
                val mime = file.mime.substringBefore(';').trim().lowercase()
                if (mime !in PHOTO_MIMES) throw PhotoRefusal()
                // Runs only after the local check, so a refused type is never uploaded.
                val uploaded = api.uploadFile(file, "other")
                val serverMime = uploaded.mime?.substringBefore(';')?.trim()?.lowercase()
                // если сервер не сообщил тип, полагаемся на проверку выше
                if (serverMime != null && serverMime !in PHOTO_MIMES) throw PhotoRefusal()
                // The thumbnail is decoded from the local shrunk bytes, so nothing is downloaded
                // again.
                val thumb = withContext(Dispatchers.Default) { decodeThumbnail(file.bytes, 360) }
                uploaded.id to thumb
            }.onSuccess { (id, thumb) ->
                _state.update {
                    // photoFor = id marks the thumbnail as current, so loadPhoto will not fetch it
                    // again for this attachment.
                    it.copy(uploading = false, form = it.form.copy(photoAttachmentId = id), dirty = true, photo = thumb, photoFor = id, photoFailed = false)
                }
            }.onFailure { e ->
                val msg = if (e is PhotoRefusal) "Для анкеты подходит фото JPEG или PNG" else e.userMessage()
                _state.update { it.copy(uploading = false, error = msg) }
            }
        }
    }

    /**
     * Clears the thumbnail and photoFor together with the id, so a later photo is not matched to a
     * stale image.
     */
    fun removePhoto() = _state.update {
        it.copy(form = it.form.copy(photoAttachmentId = null), dirty = true, photo = null, photoFor = null, photoFailed = false)
    }

    /** Подтянуть миниатюру фото, если вложение есть, а миниатюра для него ещё не загружена. */
    private fun loadPhoto() {
        // Nothing to do when the form has no photo.
        val id = _state.value.form.photoAttachmentId ?: return
        if (_state.value.photoFor == id) return // миниатюра для этого вложения уже есть
        viewModelScope.launch {
            runCatching {
                val bytes = api.fileBytes(id).first
                withContext(Dispatchers.Default) { decodeThumbnail(bytes, 360) }
            }.onSuccess { bmp -> _state.update { // даже null — попытка была
                // The result is used only if the form still points to the same attachment. A slow
                // answer for a photo that was since replaced or removed is discarded.
                if (it.form.photoAttachmentId == id) it.copy(photo = bmp, photoFor = id, photoFailed = bmp == null)
                else it
            } }
                // не открылось — отметить неудачу
                .onFailure { _state.update { s -> if (s.form.photoAttachmentId == id) s.copy(photoFor = id, photoFailed = true) else s } }
        }
    }

    /**
     * Ignored while a send or a photo upload is in progress.
     */
    fun submit() {
        val st = _state.value
        if (st.sending || st.uploading) return
        // Builds the payload from trimmed fields. A blank birth date becomes null, and education
        // is passed through filledEducation.
        val form = st.form.copy(
            fullName = st.form.fullName.trim(),
            birthDate = st.form.birthDate?.takeIf { it.isNotBlank() },
            title = st.form.title.trim(),
            motto = st.form.motto.trim(),
            education = st.form.education.filledEducation(),
        )
        // Checked after trimming, so a name of only spaces is rejected without a request.
        if (form.fullName.isEmpty()) { _state.update { it.copy(error = "Укажите ФИО") }; return }
        _state.update { it.copy(sending = true, error = null) }
        viewModelScope.launch {
            runCatching { api.submitCoachProfile(form) }
                .onSuccess {
                    // dirty is reset before load runs, so the reload replaces the form with the
                    // server's copy of the draft.
                    _state.update { it.copy(sending = false, dirty = false, message = "Анкета отправлена администратору на согласование") }
                    // перечитать анкету с сервера
                    load()
                }
                .onFailure { e -> _state.update { it.copy(sending = false, error = e.userMessage().ifBlank { "Не отправилось — попробуйте ещё раз" }) } }
        }
    }

    /**
     * Clears the one-shot notice once the UI has shown it.
     */
    fun clearMessage() = _state.update { it.copy(message = null) }

    // ── персональные тренировки: сохраняются сразу, отдельно от анкеты ─────────

    /** Правка поля ссылки без отправки; длина ограничена 2000 символами. */
    fun editPersonalUrl(value: String) =
        _state.update { it.copy(personalUrl = value.take(2000), personalUrlDirty = true) }

    /** Сохранить персональные тренировки. [enabled] — отметка (null — не менять);
     * ссылка отправляется только при [withUrl]. */
    fun savePersonal(enabled: Boolean? = null, withUrl: Boolean = false) {
        val st = _state.value
        if (st.personalSaving) return
        // With enabled null the flag is left as is. The link is sent only when withUrl is true,
        // otherwise url is null.
        val req = CoachPersonalRequest(enabled = enabled, url = if (withUrl) st.personalUrl.trim() else null)
        _state.update { it.copy(personalSaving = true) }
        viewModelScope.launch {
            runCatching { api.saveMyCoachPersonal(req) }
                .onSuccess { r ->
                    _state.update {
                        it.copy(
                            personalSaving = false,
                            loaded = it.loaded?.copy(personal = r.personal),
                            // ссылку берём из ответа, если её сохраняли или не правили локально
                            personalUrl = if (withUrl || !it.personalUrlDirty) r.personal.url.orEmpty() else it.personalUrl,
                            personalUrlDirty = if (withUrl) false else it.personalUrlDirty,
                            message = when {
                                // Decided by the server's answer. For example, if the link was
                                // sent and the server returns url null, the message says the link
                                // was removed. Without withUrl, the message follows the returned
                                // enabled value.
                                withUrl && r.personal.url == null -> "Ссылка убрана — кнопки на сайте нет"
                                withUrl -> "Ссылка на запись сохранена"
                                r.personal.enabled -> "Отмечено: веду персональные тренировки"
                                else -> "Галка «персональные тренировки» снята"
                            },
                        )
                    }
                }
                .onFailure { e ->
                    _state.update { it.copy(personalSaving = false, message = e.userMessage().ifBlank { "Не сохранилось — попробуйте ещё раз" }) }
                }
        }
    }

    /** Разрешить бассейну ставить тренировки поверх занятости тренера; сохраняется сразу. */
    fun setOverBusy(allow: Boolean) {
        // Ignores repeat taps while a save is pending.
        if (_state.value.overBusySaving) return
        _state.update { it.copy(overBusySaving = true) }
        viewModelScope.launch {
            runCatching { api.setCoachOverBusy(allow) }
                .onSuccess { cal ->
                    _state.update {
                        // The calendar is replaced by the one returned. The message follows
                        // cal.allowOverBusy from the server, not the requested allow.
                        it.copy(
                            overBusySaving = false,
                            calendar = cal,
                            message = if (cal.allowOverBusy) "Бассейн может ставить тренировки поверх вашей занятости" else "Бассейн не будет ставить тренировки на ваши занятые часы",
                        )
                    }
                }
                .onFailure { e ->
                    _state.update { it.copy(overBusySaving = false, message = e.userMessage().ifBlank { "Не сохранилось — попробуйте ещё раз" }) }
                }
        }
    }
}
