/*
 * State for the sick restorations view, filtered by a period and an optional group; a fresh
 * instance starts in loading with no data.
 */
package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.SickDecisionsResponse
import ru.pelvovan.app.data.remote.SickGroup

data class SickRestorationsState(
    val period: String = "year",
    val groupId: String? = null,
    val data: SickDecisionsResponse? = null,
    val groups: List<SickGroup> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
)
