/*
 * A titled phone entry with phone and number strings, all empty by default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoolPhone(
    val title: String = "",
    val phone: String = "",
    val number: String = "",
)
