/*
 * Warning body: a required category and optional minutes.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class WarnRequest(
    val category: String,
    val minutes: Int? = null,
)
