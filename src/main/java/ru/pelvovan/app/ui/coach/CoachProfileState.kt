/*
 * Holds a coach profile screen's state as one immutable value: load status, loaded profile beside
 * an editable form, photo, personal link, calendar and a flag per pending save or upload.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.ui.graphics.ImageBitmap
import ru.pelvovan.app.data.remote.CoachCalendarOverview
import ru.pelvovan.app.data.remote.CoachProfileData
import ru.pelvovan.app.data.remote.CoachProfileResponse

/**
 * Booleans default to false and nullable fields to null; read-only properties mean changes go
 * through copy.
 */
data class CoachProfileState(
    val loading: Boolean = false,
    val failed: Boolean = false,
    val loaded: CoachProfileResponse? = null,
    val form: CoachProfileData = CoachProfileData(),
    val dirty: Boolean = false,
    val sending: Boolean = false,
    val uploading: Boolean = false,
    val photo: ImageBitmap? = null,
    val photoFor: String? = null,
    val photoFailed: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val personalUrl: String = "",
    val personalUrlDirty: Boolean = false,
    val personalSaving: Boolean = false,
    val calendar: CoachCalendarOverview? = null,
    val overBusySaving: Boolean = false,
)
