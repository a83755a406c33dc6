package ru.pelvovan.app.ui.admin.sections

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Download + decode missing thumbnails sequentially and merge them into state.
 *  The thumb is decoded on the default dispatcher and its bytes.size is kept
 *  for display. Failures are skipped. */
internal fun NewsViewModel.loadThumbs(missing: List<String>, session: Long) {
    scope.launch {
        for (id in missing) {
            // Checked once per id, so cancellation stops the loop before the next download.
            if (!isActive) break
            runCatching {
                val bytes = api.fileBytes(id).first
                // Same 320 size as the picked-file preview thumbnail, decoded off the launching
                // dispatcher.
                val bmp = withContext(Dispatchers.Default) { decodeThumbnail(bytes, 320) }
                // The size comes from the downloaded bytes, not from the decoded bitmap.
                Thumb(bmp, bytes.size.toLong())
            }.onSuccess { thumb ->
                // Only merge while the same editor session is still open.
                _state.update { st ->
                    val e = st.editor
                    if (e != null && e.session == session) st.copy(thumbs = st.thumbs + (id to thumb)) else st
                }
            }
        }
    }
}
