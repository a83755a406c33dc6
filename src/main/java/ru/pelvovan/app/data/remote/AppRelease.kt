/*
 * Release info in which version is required; code is zero and notes is null when absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AppRelease(
    val version: String,
    val code: Int = 0,
    val notes: String? = null,
)
