/*
 * Wrapper whose match stays null when the reply carries no second-parent match.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SecondParentCheck(
    val match: SecondParentMatch? = null,
)
