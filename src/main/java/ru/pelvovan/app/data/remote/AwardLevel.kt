/*
 * One award level: a title, rule text and whether it has been reached.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AwardLevel(
    val title: String = "",
    val rule: String = "",
    val reached: Boolean = false,
)
