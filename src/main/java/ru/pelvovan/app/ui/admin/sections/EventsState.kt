package ru.pelvovan.app.ui.admin.sections

import androidx.compose.ui.graphics.ImageBitmap
import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.data.remote.EventMember
import ru.pelvovan.app.data.remote.StaffEvent

/** UI state for the events section. */
data class EventsState(
    val loading: Boolean = true,
    /** Event cover, or null when none is set. */
    val cover: EventCover? = null,
    val items: List<StaffEvent> = emptyList(),
    /** Event whose roster is open, or null. */
    val open: StaffEvent? = null,
    val members: List<EventMember> = emptyList(),
    /** True while the open event's roster is loading. */
    val rosterLoading: Boolean = false,
    // A loaded file being viewed, or null.
    val viewing: ViewedFile? = null,
    val message: String? = null,
    val error: String? = null,
)

/** Обложка в форме мероприятия: id загруженного файла, превью и номер открытия формы. */
data class EventCover(
    val id: String? = null,
    val session: Int = 0,
    val bitmap: ImageBitmap? = null,
    val uploading: Boolean = false,
)

/** Обложка — только фото JPG или PNG. */
internal val COVER_MIMES = setOf("image/jpeg", "image/png")
