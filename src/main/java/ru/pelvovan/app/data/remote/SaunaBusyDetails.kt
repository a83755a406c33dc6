/*
 * Why a sauna slot is busy: the reason, the busy entries and a free count.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SaunaBusyDetails(
    val reason: String = "",
    val busy: List<String> = emptyList(),
    val free: Int = 0,
)
