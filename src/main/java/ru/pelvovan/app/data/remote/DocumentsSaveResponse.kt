/*
 * Save reply holding only an optional updatedAt string.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DocumentsSaveResponse(@SerialName("updated_at") val updatedAt: String? = null)
