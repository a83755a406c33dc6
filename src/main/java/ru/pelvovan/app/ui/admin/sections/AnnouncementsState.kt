/*
 * Holds the announcements screen state: a loading flag that starts true, an optional error, the
 * list, the opened item and its image.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.ui.graphics.ImageBitmap

data class AnnouncementsState(
    val loading: Boolean = true,
    val error: String? = null,
    val items: List<AdminAnnouncement> = emptyList(),
    /** Объявление, открытое для просмотра. */
    val open: AdminAnnouncement? = null,
    val image: ImageBitmap? = null,
)
