package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.userMessage

class PoolSettingsViewModel : ViewModel() {

    private var uploadRequest = 0
    private val api = ApiService()
    private val _state = MutableStateFlow(PoolSettingsState())

    private val thumbsAsked = mutableSetOf<String>()

    fun uploadMedia(picked: PickedFile, have: Int, slot: String) {
        // While an upload runs, further calls are ignored without an error.
        if (_state.value.uploading) return
        // At 10 attached items nothing uploads; the error is tied to slot.
        if (have >= 10) {
            _state.update { it.copy(moving = slot, actionError = "Фото и видео — не больше 10") }
            return
        }
        // Each upload gets a fresh number so uploadTaken clears only this upload's result, never
        // one from a later upload.
        val request = ++uploadRequest
        _state.update { it.copy(uploading = true, moving = slot, actionError = null) }
        viewModelScope.launch {
            uploadMediaJob(picked, this@PoolSettingsViewModel, request, slot)
        }
    }

    fun uploadPhoto(picked: PickedFile, slot: String) {
        if (_state.value.uploading) return
        val request = ++uploadRequest
        _state.update { it.copy(uploading = true, moving = slot, actionError = null) }
        viewModelScope.launch {
            val result = runCatching {
                val file = withContext(Dispatchers.Default) { readPicked(picked) }
                // Both the picked file's type and the type the server reports must be a photo type.
                val sniffed = file.mime.substringBefore(';').trim().lowercase()
                if (sniffed !in PHOTO_MIMES) throw PhotoRefusal()

                val uploaded = api.uploadFile(file, "other")
                val reported = uploaded.mime?.substringBefore(';')?.trim()?.lowercase()
                // A missing server type is accepted; only a reported non-photo type refuses the
                // file.
                if (reported != null && reported !in PHOTO_MIMES) throw PhotoRefusal()
                uploaded.id to withContext(Dispatchers.Default) { createThumb(file) }
            }.getOrElse { error ->
                val message = when (error) {
                    is PhotoRefusal -> "Для сайта подходит фото JPEG или PNG"
                    else -> error.userMessage()
                }
                // uploading is reset on every failure so another upload can start.
                _state.update { it.copy(uploading = false, actionError = message) }
                return@launch
            }

            val (id, thumb) = result
            thumbsAsked += id
            _state.update {
                it.copy(
                    uploading = false,
                    uploaded = PoolUpload(request, id, slot),
                    thumbs = if (thumb != null) it.thumbs + (id to thumb) else it.thumbs,
                    thumbsFailed = if (thumb != null) it.thumbsFailed - id else it.thumbsFailed + id,
                )
            }
        }
    }

    fun uploadTaken(request: Int) {
        _state.update {
            if (it.uploaded?.request == request) it.copy(uploaded = null) else it
        }
    }

}
