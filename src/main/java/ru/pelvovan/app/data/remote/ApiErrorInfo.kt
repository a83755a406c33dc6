/*
 * Contents of the error envelope: a code, a message, and arbitrary details kept undecoded as a
 * JsonElement, or null when absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class ApiErrorInfo(
    val code: String = "",
    val message: String = "",
    val details: JsonElement? = null,
)
